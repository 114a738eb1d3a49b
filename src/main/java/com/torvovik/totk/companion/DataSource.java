package com.torvovik.totk.companion;

/** Boundary between the activity and the game's companion data. */
public interface DataSource {
    /** Whether the current game has implemented this companion transport. */
    default boolean enabled() {
        // By default a source reports itself enabled.
        return true;
    }

    /** Publish the visible page. */
    default void page(int page) {
    }

    /** Copy the newest in-game observation. */
    default boolean state(long[] output) {
        // False means no observation was copied.
        return false;
    }

    /** One page snapshot as JSON. */
    String read(int page) throws Exception;

    /** Enqueue one game action. */
    boolean send(int action, int operand);

    /**
     * -1 means no pin was made.
     */
    default int warriorsPin(int kind, int slot, String name) {
        return -1;
    }

    default boolean warriorsFire(int slot) {
        return false;
    }

    default void warriorsAbort() {
    }

    default String warriorsDetail(int[] request, float[] anchor) {
        return null;
    }

    /** Submit a request; returns a ticket or a negative error. */
    default int submit(String kind, String category, int slot,
            String actor, int partition, long nonce) {
        // -3 is the error CompanionNative also returns when its library is absent.
        return -3;
    }

    /** Query the result for a ticket. */
    default String outcome(int ticket) {
        return null;
    }
}
