/*
 * Empty marker interface that declares no methods or constants.
 */
package ralrarex.android.asset;

public interface Callback {
}
