/*
 * Stand-in for the platform class android.app.wallpaper.WallpaperDescription (API 36), which
 * Robolectric 4.18.1's ShadowWallpaperManager names in its signatures but the SDK 35 android-all
 * jar lacks; without it WallpaperManager cannot load in tests. No members are used.
 */
package android.app.wallpaper;

/**
 * Kept in the platform package under the platform name, since code that refers to the type
 * resolves it by that fully qualified name.
 */
public final class WallpaperDescription {
}
