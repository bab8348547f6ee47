package com.elnora.ydh.agents.base;

import android.os.Bundle;

import com.elnora.ydh.hybrid.PermissionActivity;

/**
 * Base screen: shows the layout of {@link #initLayout()}, then lets the subclass set itself up.
 */
public abstract class BaseSimpleActivity extends PermissionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initData, so subclasses can look up their views there.
        setContentView(initLayout());
        initData(savedInstanceState);
    }

    protected abstract int initLayout();

    protected abstract void initData(Bundle savedInstanceState);
}
