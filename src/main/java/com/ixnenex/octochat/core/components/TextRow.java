package com.ixnenex.octochat.core.components;

import android.content.Context;

import androidx.annotation.NonNull;

public class TextRow extends LabelView
{
    public TextRow(@NonNull Context context) { super(context); }
}
