package com.garbevan.res;

import com.garbevan.R;

/** View ids that the Java screens read. */
public final class ViewIds {
    public static final int articleRv = R.id.articleRv;
}
