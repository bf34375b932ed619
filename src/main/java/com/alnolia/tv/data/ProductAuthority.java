package com.alnolia.tv.data;

/**
 * The charge server's answer for a paid product: state 0 when the request went through, and per
 * product whether the user may play it, with its play URLs.
 */
public class ProductAuthority {
    public int state;
    public AuthorityInfo[] infos;

    /** Whether the product at {@code index} of infos may be played. */
    public boolean isAutroity(int index) {
        // An index at or past infos.length, a null entry or a failing state gives false rather
        // than throwing.
        return state == AuthorityInfo.SUCCESS && infos != null && index < infos.length
                && infos[index] != null && infos[index].state == AuthorityInfo.SUCCESS;
    }
}
