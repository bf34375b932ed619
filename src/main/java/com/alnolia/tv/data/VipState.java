package com.alnolia.tv.data;

/**
 * A user's VIP state, as cached by VipStateCache.
 */
public class VipState {
}
