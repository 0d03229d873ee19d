/*
 * A heart vote reply, read with the same heart point shape as MyHeart.
 */
package com.solsatro.pride.json;

public class VoteHeart extends MyHeart {
}
