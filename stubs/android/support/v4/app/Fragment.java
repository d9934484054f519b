// Stand-in for the support library's Fragment (android.support.v4.app.Fragment): the same type as o under its real name.
package android.support.v4.app;

public class Fragment extends o {
}
