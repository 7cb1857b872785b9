package app.sqlite;

import android.content.Context;

import c1.g_2;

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
		g_2.e(callback, "callback");
		this.context = context;
		this.name = name;
		this.callback = callback;
		this.multiInstance = multiInstance;
		this.allowDestructiveMigration = allowDestructiveMigration;
	}
}
