package app.sqlite;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Settings for opening a database. Only callback is checked in the constructor; context and name
 * are stored as given.
 */
public final class DatabaseConfiguration {
	public final Context context;

	public final String name;

	public final M0.b_2 callback;

	public final boolean multiInstance;

	public final boolean allowDestructiveMigration;

	public DatabaseConfiguration(Context context, String name, M0.b_2 callback, boolean multiInstance, boolean allowDestructiveMigration) {
		Intrinsics.checkNotNullParameter(callback, "callback");
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.multiInstance = multiInstance;
		this.allowDestructiveMigration = allowDestructiveMigration;
	}
}
