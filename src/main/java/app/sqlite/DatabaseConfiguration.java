/*
 * Bundles what is needed to open a SQLite database through the AndroidX support library: a
 * context, a name, the open-helper callback that the constructor requires to be non-null, and
 * flags for multi-instance use and destructive migration.
 */
package app.sqlite;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import kotlin.jvm.internal.Intrinsics;

public final class DatabaseConfiguration {
	public final Context context;

	public final String name;

	public final SupportSQLiteOpenHelper.Callback callback;

	public final boolean multiInstance;

	public final boolean allowDestructiveMigration;

	public DatabaseConfiguration(Context context, String name, SupportSQLiteOpenHelper.Callback callback, boolean multiInstance, boolean allowDestructiveMigration) {
		Intrinsics.checkNotNullParameter(callback, "callback");
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.multiInstance = multiInstance;
		this.allowDestructiveMigration = allowDestructiveMigration;
	}
}
