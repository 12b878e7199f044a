package app.render;

public final class SpriteTemplate
{
	public int tier;
	public int flags;
	public int levelB;
	public int levelC;
	public int levelD;
	public int levelE;

	public int slotB;

	public int kind;
	public String name;
	public float scale;
	public boolean visible;
	public int slotA;
	public int slotC;

	public int levelA;
	public int levelF;
	public int count;

	// Catalogue values (ServerProtocol.parseCatalog); levelA..levelD hold the hit point, damage,
	// range and energy levels that copyTo passes on to the card.
	public int requiredLevel;
	public int hitpoints;
	public int damage;
	public int range;
	public int energy;
	public int size;
	public int price;
	
	/**
	 * Copies the template but not slotB or slotC. The sprite always starts with count 1, tier 0
	 * and all six bonuses at zero.
	 */
	public final void copyTo(final Sprite sprite)
	{
		sprite.levelA = levelA;
		sprite.levelB = levelB;
		sprite.levelC = levelC;
		sprite.levelD = levelD;
		sprite.levelF = levelF;

		sprite.kind = kind;
		sprite.name = name;
		sprite.scale = scale;
		sprite.flags = flags;
		sprite.slotA = slotA;
		sprite.levelE = levelE;

		sprite.count = 1;

		sprite.tier = 0;
		sprite.bonusA = sprite.bonusB = sprite.bonusC = sprite.bonusD = sprite.bonusE = 0;
		sprite.bonusF = 0;
	}

	/** copyTo, then the catalogue values that a bought unit's card and the capacity checks read. */
	public final void fillItem(final Sprite sprite)
	{
		copyTo(sprite);
		sprite.level = size;
		sprite.price = price;
		sprite.maxHealth = hitpoints;
		sprite.damage = damage;
		sprite.range = range;
		sprite.cost = energy;
	}
}
