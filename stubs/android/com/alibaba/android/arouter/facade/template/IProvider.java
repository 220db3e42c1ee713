/*
 * Stand-in for ARouter's provider interface: the router library is not served by a registry. A
 * route whose class implements it is a service; navigation creates it once and calls init.
 */
package com.alibaba.android.arouter.facade.template;

import android.content.Context;

public interface IProvider {
    void init(Context context);
}
