// Stand-in for the support library's Fragment (not served at a usable version): hands every call on
// to the platform's android.app.Fragment, which has getContext(), onAttach(Context) and
// requestPermissions.
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this one is an android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {
}
