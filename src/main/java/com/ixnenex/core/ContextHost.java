package com.ixnenex.core;

import android.content.Context;

public enum ContextHost
{
    INSTANCE;

    private Context context;

    public void init(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext()
    {
        return context;
    }
}
