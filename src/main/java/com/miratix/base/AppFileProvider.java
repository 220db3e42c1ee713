/*
 * FileProvider subclass that adds no behaviour; its no-argument constructor does nothing extra.
 */
package com.miratix.base;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
    public AppFileProvider() {
    }
}
