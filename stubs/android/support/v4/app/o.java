// Stand-in for the support library's Fragment base (android.support.v4.app.o): each obfuscated callback
// hands on to its real-name twin, which android.support.v4.app.Fragment subclasses override.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class o {

    Activity activity;
    View view;
    private Bundle arguments;

    /** setArguments */
    public void b(Bundle args) {
        // Stored with no check. The support library's setArguments throws IllegalStateException
        // once the fragment is active.
        arguments = args;
    }

    public void d(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    public void a(Context context) {
        onAttach(context);
    }

    public void e(Bundle savedInstanceState) {
        onActivityCreated(savedInstanceState);
    }

    public void m() {
        onResume();
    }

    public void p() {
        onDetach();
    }

    public Activity c() {
        return activity;
    }

    public Context b() {
        return activity;
    }

    public String a(int resId) {
        return getString(resId);
    }

    public String a(int resId, Object... args) {
        return getString(resId, args);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onAttach(Context context) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onDetach() {
    }

    public final Activity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }

    public final Resources getResources() {
        // If the fragment is unattached (activity null), this throws NullPointerException. The
        // support library's Fragment throws IllegalStateException instead.
        return activity.getResources();
    }

    public final String getString(int resId) {
        return activity.getString(resId);
    }

    public final String getString(int resId, Object... args) {
        return activity.getString(resId, args);
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }
}
