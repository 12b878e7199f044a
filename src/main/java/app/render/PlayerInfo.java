/*
 * Plain holder for a player's name, score and uid, with no behaviour.
 */
package app.render;

public final class PlayerInfo
{
	public String name;
	public int score;
	public String uid;
}
