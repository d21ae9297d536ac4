/*
 * Abstract ContentProvider base whose only member is a per-thread Boolean flag.
 */
package com.mivorio.dev137436.app300438;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
    extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
