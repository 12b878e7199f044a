/*
 * Mutable record of one unit's kind, name, levels, bonuses and stats. Other code sets it field by
 * field, and copyFrom duplicates it.
 */
package app.render;

public final class Sprite
{
	public int tier;
	public int flags;
	public int bonusE;
	public int bonusF;
	public int levelB;
	public int levelC;
	public int levelD;
	public int levelE;

	public int bonusB;

	public int kind;
	public String name;
	public float scale;
	public int slotA;
	public int bonusC;
	public int bonusD;

	public int levelA;
	public int levelF;
	public int count;
	public int bonusA;

	public float maxHealth;
	public float height;
	public int cost;
	public int level;
	public int id;
	public int range;
	public int damage;
	public int speed;
	public int price;

	public Sprite()
	{
	}
	
	/**
	 * Copies all 28 fields, so both objects then hold equal values. name ends up as the same
	 * String reference in both.
	 */
	public final void copyFrom(final Sprite st)
	{
		kind = st.kind;
		name = st.name;
		scale = st.scale;
		tier = st.tier;
		flags = st.flags;
		count = st.count;
		slotA = st.slotA;
		levelA = st.levelA;
		levelB = st.levelB;
		levelC = st.levelC;
		levelD = st.levelD;
		levelE = st.levelE;
		levelF = st.levelF;
		bonusA = st.bonusA;
		bonusB = st.bonusB;
		bonusC = st.bonusC;
		bonusD = st.bonusD;
		bonusE = st.bonusE;
		bonusF = st.bonusF;
		maxHealth = st.maxHealth;
		height = st.height;
		cost = st.cost;
		level = st.level;
		id = st.id;
		range = st.range;
		damage = st.damage;
		speed = st.speed;
		price = st.price;
	}

	// the argument is ignored
	public Sprite(final int i)
	{
	}
}
