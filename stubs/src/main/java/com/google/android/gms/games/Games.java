package com.google.android.gms.games;

/**
 * Stand-in for Play Games, a sign-in service whose package the registries don't serve: the names
 * of its API and of its scope.
 */
public final class Games {
  public static final String API = "Games.API";
  public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
}
