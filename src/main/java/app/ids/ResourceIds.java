/*
 * Holds one integer resource ID constant in a class that cannot be instantiated.
 */
package app.ids;

/**
 * リソースIDを保持するクラス。
 */
public final class ResourceIds {
    private ResourceIds() {}

    public static final int abc_vector_test = 2131165262;
}
