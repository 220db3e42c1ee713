package com.miratix.base.arouter;

import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

/**
 * Router service that is set up once with a context when the router first builds it.
 */
public interface InitService extends IProvider {
    @Override
    void init(Context context);
}
