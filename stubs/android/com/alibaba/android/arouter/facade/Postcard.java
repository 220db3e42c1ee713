/*
 * Stand-in for ARouter's Postcard: the router library is not served by a registry. Holds the path
 * given to ARouter.build; navigation hands it back to the router.
 */
package com.alibaba.android.arouter.facade;

import com.alibaba.android.arouter.launcher.ARouter;

public class Postcard {
    private final ARouter router;
    private final String path;

    public Postcard(ARouter router, String path) {
        this.router = router;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the provider bound to the path (created and initialised on first use), or null when
     * no provider route has this path.
     */
    public Object navigation() {
        return router.navigation(this);
    }
}
