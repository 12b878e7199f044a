package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class CardRenderer
{
	public static Painter	coinIcon;
	public static Painter	coinIcon2;
	public static Painter	coinIcon3;
	public static Painter	headerImage;
	public static int		itemCount;
	public static int		selectedIndex;
	public static Painter	backgroundImage;
	public static int		pageIndex;
	public static Sprite	titleSprite;
	public static Renderer	panelTexture;
	public static Renderer	listTexture;
	public static Renderer	infoTexture;
	public static String	statusText;
	public static Sprite	backSprite;
	public static Painter	canvas;
	public static float		touchX;
	public static float		touchY;
    /**
     * Groups thousands, e.g. 1234567 -> "1,234,567". DecimalFormat is not thread-safe, so this
     * shared instance belongs to one thread.
     */
    public static final DecimalFormat	numberFormat					= new DecimalFormat("#,###,###");
	/**
	 * The top and bottom visible cards of the scrolling list; scrollItems reads their list index
	 * from frameHeight - 4000.
	 */
	public static Sprite	firstItem		= null;
	public static Sprite	lastItem		= null;
	public static Sprite	activeItem		= null;
	public static Sprite	centerSprite	= null;
	public static Sprite	selectedSprite	= null;
	public static Painter	bufferCanvas	= null;
	public static Painter	bottomBarSprite	= null;
	public static Renderer	cardCache		= null;
	public static Renderer	headerTexture	= null;
	public static Renderer	footerTexture	= null;
	public static Renderer	detailTexture	= null;
	public static Renderer	overlayTexture	= null;
	public static Renderer	previewTexture	= null;
	public static final ItemData	buttonManager	= new ItemData();
	public static boolean	debugMode		= false;
	public static boolean	autoScroll		= false;
	public static int		phase			= 0;
	public static int		maxLevel		= 0;
	public static int		currentMenu		= 0;
	public static int		dragDelta		= 0;
	public static int		labelState		= 0;
	public static final ArrayList	spriteList	= new ArrayList<>();
	public static final ArrayList	buyLog		= new ArrayList<>();
	public static final ArrayList	activeItems	= new ArrayList<>();

	
	// resets the slots 56-58 and 61-65 that are not among the given ones
	public static void reserveSlots(int first, int second, int third, int fourth) {
		// Passing a slot number twice, or one outside this set, only means fewer slots are kept.
		if (first != 56 && second != 56 && third != 56 && fourth != 56)
			setItemState(56);

		if (first != 57 && second != 57 && third != 57 && fourth != 57)
			setItemState(57);

		if (first != 58 && second != 58 && third != 58 && fourth != 58)
			setItemState(58);

		if (first != 61 && second != 61 && third != 61 && fourth != 61)
			setItemState(61);

		if (first != 62 && second != 62 && third != 62 && fourth != 62)
			setItemState(62);

		if (first != 63 && second != 63 && third != 63 && fourth != 63)
			setItemState(63);

		if (first != 64 && second != 64 && third != 64 && fourth != 64)
			setItemState(64);

		if (first != 65 && second != 65 && third != 65 && fourth != 65)
			setItemState(65);
	}


	public static void updateTouchPosition()
    {
		// Maps the first pointer into sprite space. The screen centre becomes (0, 0), x is scaled
		// by aspectRatio, and y is 0.5 at the top edge and grows upward.
		touchX = (Textures.pointerX[0] / Textures.screenWidth - 0.5f) * Textures.aspectRatio;
		touchY = 0.5f - Textures.pointerY[0] / Textures.screenHeight;
	}


	// draws an image with a count badge; the variant picks the tint
	public static void drawBadge(Painter target, Painter image, int count, int x, int y, int size, int variant) {
		// Variant 1 and 2 pick their own palette colours; any other variant falls back to 25.
		int tint = Painter.paletteColor(variant == 1 ? 16 : variant == 2 ? 26 : 25);
		int height = (int)(0.8f * size);
		target.drawBitmap2(((Bitmap)bottomBarSprite.target), x, y, ((int)(0.33f * size)), height);
		target.drawTintedBitmap(((Bitmap)image.target), x - ((int)(0.36f * size)), y + ((int)(0.25f * size)), size, size, tint);
		// A badge with a number is drawn only for counts above 1.
		if (count > 1) {
			String text = String.valueOf(count);
			drawFittedText(target, text, false, height, 2, Paint.Align.CENTER, size - 6);
			Painter.setColor(-16777216);
			target.drawText2(text, x + ((int)(0.16f * size)), y + size);
		}
	}

    public static void resetPage()
    {
        maxLevel=0;
    }





	// release the cached list resources
	public static void releaseItems() {
		autoScroll = false;
		// Each end reference is cleared only if bit 8192 is set in its frameHeight; otherwise it
		// is kept.
		if(firstItem != null && (firstItem.frameHeight & 8192) > 0)
			firstItem = null;
		
		if(lastItem != null && (lastItem.frameHeight & 8192) > 0)
			lastItem = null;
		
		if(bufferCanvas != null) {
			// The bitmap is recycled before the reference is dropped, so its memory is freed now
			// rather than left to the collector.
			bufferCanvas.recycleBitmap();
			bufferCanvas = null;
		}
		
		if(cardCache != null) {
			TextureLoader.release(cardCache.getFirst());
			cardCache = null;
		}
	}    	
	

	public static void drawSlot(Painter target, int slot, int x, int y, int size) {
		if (slot > 0) {
			// Slots are 1-based and slot <= 0 draws nothing. For example, slot 5 gives index 4,
			// which is shape 1 (4 / 3) with variant 2 (4 % 3 + 1).
			int index = slot - 1;
			Painter image = CardRenderer.getShapeImage(index / 3);
			if (image != null)
				drawBadge(target, image, 1, x, y, size, (index % 3) + 1);
		}
	}



	public static void checkFlags() {
		boolean active = Textures.isActive;
	}


    public static void recycleBitmaps(ArrayList list)
    {
		int cnt = list.size();
		for(int i=0;i<cnt;i++) {
			Effect effect = (Effect)list.get(i);
			if(effect.bitmap!=null) {
				effect.bitmap.recycle();
				effect.bitmap =null;	
			}			
		}
		list.clear();
	}    		
	

    public static int drawWrappedText(Painter canvas, String text, final int width, int x, int y, final int step)
    {   //divide text into lines min 1line
    	int line =1;
		// Greedy word wrap. Each line takes the longest run of words whose width stays strictly
		// under width. The method returns the number of lines drawn, at least 1.
		while(Painter.paint.measureText(text) > width)
		{
			int index = text.indexOf(' ');
			//now it consist one word: draw it as it is
			if(index==-1) {
				canvas.drawText2(text, x, y);
				return line;
			}

			int lastIndex = 0;

			while(true)
			{
				String sub;

				if(index == -1)
					sub = text;
				else
					sub = text.substring(0, index);

				if(index == -1)
					break;

				if(Painter.paint.measureText(sub) < width)
				{
					lastIndex = index;
					index = text.indexOf(' ', index+1);
					continue;
				}

				break;
			}

			String rest;

			// lastIndex 0 means even the first word did not fit, so the line breaks at the first
			// space and that word overflows.
			if(lastIndex == 0)
			{
				rest = text.substring(index+1, text.length());
				canvas.drawText2(text.substring(0, index), x, y);
			}
			else
			{
				rest = text.substring(lastIndex+1, text.length());
				canvas.drawText2(text.substring(0, lastIndex), x, y);
			}

			// Each following line is drawn step below the previous one.
			y += step;
			line++;
			text = rest;
		}

		canvas.drawText2(text, x, y);
		return line;
	}

	public static void setItemState(int type) {
		Sprite sprite = findActorByType(type);
		// An unknown type is ignored.
		if (sprite != null) {
			sprite.frameHeight = 0;
			sprite.frameIndex = 2;
		}
	}


	// removes items from active list(drop all active item)
    public static void flushSelections()
    {
		int cnt = activeItems.size();
    	// Walking from the end keeps the remaining indices valid if the calls below remove the
    	// current entry.
    	for(int i=cnt-1; i>=0; i--) {
    		Effect effect = (Effect)activeItems.get(i);
			int c = effect.slot.count;
			applyEffectDamage(effect, false, c);
			addItemCount(effect.slot, c);
    	}
    	refreshCapacityLabel(1);
	}


    public static void drawStats(int kind, int level) {
		boolean active = Textures.isActive;
		float levelY = 520.0f;
		float rowStep = 120.0f;
		float labelX = 630.0f;
		float textSize = 60.0f;
		float valueX = 280.0f;
		Painter.setTextStyle(textSize, false, 0.0f, Paint.Align.LEFT);
		Painter.setColor(-2236963);
		canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.level, new StringBuilder(), " :"), labelX, levelY);
		float rowY = levelY + rowStep;
		float statY = rowY;
		// Kinds below 3 get an extra production row, which pushes the stat label down one row (640
		// to 760).
		if (kind < 3) {
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.production_per_hour, new StringBuilder(), " :"), labelX, rowY);
			statY += rowStep;
		}

		switch (kind) {
			case 1: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.capacity, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 4: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.hitpoints, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 5: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.damage, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 6: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.range, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 7: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.energy, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 8: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.resistance, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			default: {
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.capacity, new StringBuilder(), " :"), labelX, statY);
				break;
			}
		}

		Painter.setColor(-2236963);
		drawRangeValues(level, level + 1, textSize, levelY, valueX);
		// Kind 2 values are drawn green and kind 1 in the default colour; other kinds keep the
		// grey set above.
		if (kind == 2) {
			Painter.setGreenColor();
		}
		else if (kind == 1) {
			Painter.setDefaultColor();
		}

		if (kind < 3) {
			int current;
			int next;
			if (kind == 1) {
				// Kind 1 uses primaryLevel scaled by productionFactor; every other kind below 3
				// uses secondaryLevel unscaled.
				current = Game.valueForLevel(Game.current.primaryLevel) * GameFlow.productionFactor;
				next = Game.valueForLevel(Game.current.primaryLevel + 1) * GameFlow.productionFactor;
			}
			else {
				current = Game.valueForLevel(Game.current.secondaryLevel);
				next = Game.valueForLevel(Game.current.secondaryLevel + 1);
			}

			drawRangeValues(current, next, textSize, rowY, valueX);
			int factor = GameFlow.capacityFactor;
			// The third row shows the same values multiplied by capacityFactor.
			drawRangeValues(current * factor, next * factor, textSize, rowY + rowStep, valueX);
		}
		else {
			drawRangeValues(Clock.currentValue, Clock.nextValue, textSize, rowY, valueX);
		}
	}


	// scrolls the card list; a card leaving one end is reused for the next card at the other end
	public static void scrollItems(int type)
	{
		if(firstItem!=null && lastItem!=null) {
			ArrayList itemList = getListForType(type);
			if(itemList!= null) {

				// after a drag stopped, pull the cards below the first gap back up
				if(autoScroll)
				{
					Sprite ts = firstItem;
					while(true) {
						//find next sprite down
						Sprite next = findActorByType(ts.frameHeight+1);
						if(next==null) {
							autoScroll = false; // end
							break;
						}

						// Cards are placed 0.185 apart (0.235 - 0.05), so a vertical distance
						// above 0.195 counts as a gap. The cards below it then move up by the
						// frame delta each frame, but never closer than 0.185 to the card above.
						if(next.position.y - ts.position.y < -0.19500001f) { // gap found
							int cnt= spriteList.size();
							// move up all the sprites below it
							for(int i=0;i<cnt;i++) {
								Sprite st= (Sprite)spriteList.get(i);
								if(st.frameHeight>ts.frameHeight && st.frameHeight<5000) {
									st.position.y +=Engine.smoothedDelta;
									if(st.position.y- ts.position.y>-0.185f) st.position.y=ts.position.y -0.185f;
									st.updateTransform();
								}
							}
							return;
						}
						ts = next;
					}
				}

				int offset =1;
				// Types 1 and 9 number cards from Clock.baseIndex + 1, all others from 1. For
				// example, with baseIndex 10, list index 0 is shown as 11.
				if (type == 1 || type == 9)
					offset = Clock.baseIndex +1;

				clampScroll(CardRenderer.firstItem, lastItem);

				//if the top item is below the top boundary ...
				if(firstItem.position.y < 0.35f) {

					// ... and there are cards before it
					if((firstItem.frameHeight - 4000) > 0) {

						// find out the card index should add 
						int c= firstItem.frameHeight - 4000 -1;

						// if we have extra card(s) in the bottom
						if(lastItem.position.y < -0.575f) {
							// reuse the bottom one
							Sprite dp = CardRenderer.lastItem;
							// The new last card must be picked before dp is removed, because it is
							// found by dp's frameHeight - 1.
							lastItem = findActorByType(lastItem.frameHeight-1);
							CardRenderer.firstItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.firstItem.position.y+0.235f-0.05f, -5.0f, CardRenderer.firstItem.frameWidth,
									CardRenderer.firstItem.frameHeight-1,
									buildCardTexture(dp.shader, (ItemData) itemList.get(c), c + offset, type), true, false);
							dp.dirty =false;
							removeSprite(dp);
						}
						else {
					        CardRenderer.firstItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.firstItem.position.y+0.235f-0.05f, -5.0f, CardRenderer.firstItem.frameWidth,
									CardRenderer.firstItem.frameHeight-1,
									buildCardTexture(null, (ItemData) itemList.get(c), c + offset, type), true, false);
						}								
					}
				}
				else if(lastItem.position.y > -0.33f) {
					// A card is appended only while a list entry exists after the last card's
					// index, so c never passes itemList.size() - 1.
					if((lastItem.frameHeight-4000) < itemList.size() -1) {
						
						// find out the card index should add
						int c= (lastItem.frameHeight - 4000) + 1;	

						// if we have extra card(s) in the top
						if(firstItem.position.y > 0.595f) {
							// reuse the top one
							Sprite dp = CardRenderer.firstItem;
							CardRenderer.firstItem = findActorByType(CardRenderer.firstItem.frameHeight+1);

					        CardRenderer.lastItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.lastItem.position.y -0.235f+0.05f, -5.0f, CardRenderer.lastItem.frameWidth,
									CardRenderer.lastItem.frameHeight+1,
									buildCardTexture(dp.shader, (ItemData) itemList.get(c), c + offset, type), true, false);
							dp.dirty =false;
							removeSprite(dp);
						}
						else {
					        CardRenderer.lastItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.lastItem.position.y -0.235f+0.05f, -5.0f, CardRenderer.lastItem.frameWidth,
									CardRenderer.lastItem.frameHeight+1,
									buildCardTexture(null, (ItemData) itemList.get(c), c + offset, type),true, false);
						}
					}
				}
			}
		}
	}

    
    
   // removes the active items that no longer match the current filter, leaves others
    public static void flushUnmatched()
    {
		ItemFilter filter = Game.currentFilter();
		if(filter==null) return; //all wanted
		
		int cnt = activeItems.size();
    	for(int i=cnt-1; i>=0; i--)	{ //upside down
    		Effect effect = (Effect)activeItems.get(i);
    		// Only non-matching entries are returned; with no filter every item stays.
    		if(!filter.matches(effect.slot)) { // not a match any more!
				int c = effect.slot.count;
				applyEffectDamage(effect, false, c);
				addItemCount(effect.slot, c);   			
    		}
    	}
    	refreshCapacityLabel(1);
	}

    public static void drawCostPanel(String title, String name, int level, int kind) {
		boolean active = Textures.isActive;
		drawCenteredText(title, 60, 64);
		// Until phase reaches maxLevel, only the title is drawn. An event is sent instead, 33 when
		// menu 128 is open, otherwise 18.
		if (CardRenderer.phase != CardRenderer.maxLevel) {
			if (CardRenderer.currentMenu != 128) {
				Clock.sendEvent(18);
			}
			else {
				Clock.sendEvent(33);
			}

			return;
		}

		Painter.setTextStyle(70, false, 0.0f, Paint.Align.CENTER);
		CardRenderer.canvas.drawText2(name, 512, 260);
		Painter.setTextStyle(80, false, 0.0f, Paint.Align.LEFT);
		CardRenderer.canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.cost, new StringBuilder(), " :"),630, 400.0f);
		// Kind 8 shows the cost with coinIcon in the default colour; any other kind uses coinIcon2
		// in green.
		Painter icon = kind == 8 ? CardRenderer.coinIcon : CardRenderer.coinIcon2;
		CardRenderer.canvas.drawBitmap2(((Bitmap)icon.target), 222, 350, 60, 60);
		if (kind == 8) {
			Painter.setDefaultColor();
		}
		else {
			Painter.setGreenColor();
		}

		CardRenderer.canvas.drawText2(CardRenderer.numberFormat.format(Clock.cost), 290, 400.0f);
		drawStats(kind, level);
	}

    public static void adjustScroll(ArrayList list, float socketSpan)
    {
		// Positions are adjusted only while phase is 0.
		if(CardRenderer.phase!= 0) return; // does not allow addtional cards, all set
		
		int cnt = list.size();
		if(cnt < 2) return;
        Effect first = (Effect)list.get(0);
        Effect last = (Effect)list.get(cnt-1);
        float halfHeight = 0.5f * first.sprite.scaleY; // half card height
        updateTouchPosition();
        
        float sc=0.0f;
        // if first socket come in touch, adjust the socket(s)
        if(Textures.touching && first.sprite.position.y + halfHeight > touchY&& first.sprite.position.y - halfHeight < touchY) 
        {
			if(Textures.dragging)
			{
				sc = (Textures.pointerX[0] - Textures.downX[0]) / Textures.screenWidth;
				// Drags smaller than dragThreshold, as a fraction of screen width, are ignored so
				// taps do not shift items.
				if(sc < Textures.dragThreshold && sc > -Textures.dragThreshold)
					sc =0.0f;
				else sc= sc*2.0f;
			}

			// slow the push down near the limits
	        if(sc> 0.0f&&first.sprite.position.x>0) //try to push back above the center 
	        {
		        // Pushing further right once the first item is right of centre is damped by 0.1 -
		        // x. From x >= 0.1 the push is blocked entirely.
		        float factor= (0.1f - first.sprite.position.x);
	        	if(factor<0.0f) factor =0.0f;
	        	sc = sc *factor; //intepolate
	        }
	        else if(sc <0.0f&&last.sprite.position.x<0) //try to push back below the center 
	        {
	        	if(last.sprite.position.x<0) 
	        	{
	        		float factor= (last.sprite.position.x + 0.1f);
	        		if(factor<0.0f) factor =0.0f;
	        		sc = sc *factor; //intepolate
	        	}
			}
	                
			shiftItems(list, sc, 0, cnt);
		}
		//all item above the center
        else if(first.sprite.position.x>0.001f) 
        {
        	// With no touch, the list eases back at 2 units per second of smoothed delta. The step
        	// is clamped so the first or last item lands exactly on x = 0.
        	sc = -2.0f * Engine.smoothedDelta;
        	if(first.sprite.position.x +sc<0.0f) sc = -first.sprite.position.x; // move back
        	shiftItems(list, sc, 0, cnt);
		}
        //...two last reach below the center
        else if(last.sprite.position.x < -0.001f) 
        {
        	sc = 2.0f * Engine.smoothedDelta; 
        	if(last.sprite.position.x+sc>0.0f) sc = -last.sprite.position.x; // move back
        	shiftItems(list, sc, 0, cnt);
		}
		else
		{
			// close the gaps between neighbouring items
			for(int i=0;i<cnt-1;i++){
				first = (Effect)list.get(i); 
				last = (Effect)list.get(i+1);
				sc = last.sprite.position.x - first.sprite.position.x; //distance
				// Spacing wider than socketSpan (plus 0.001 tolerance) closes by at most 2 * delta
				// per frame, never past socketSpan. Items right of centre are pulled left; the
				// others are pushed right.
				if(sc > socketSpan+0.001f) // if there is a gap overflow
				{
					float c = 2.0f * Engine.smoothedDelta;
					float offset = sc - socketSpan; // gap differences offset
					if(c> offset) c =offset;
					if(last.sprite.position.x>0.0f) shiftItems(list,-c,i+1, cnt);
					else shiftItems(list, c, 0, i+1);
				}
			}
		}    	
	}
	
	
   // releases the active and the center selection
	public static void releaseActive(boolean keepActive) {
		if(activeItem!=null) {
			// keepActive leaves the active item selected; the center sprite is always released.
			if(!keepActive) {
				activeItem.frameIndex =2;
				activeItem = null;
			}
		}
		
		if(centerSprite!=null) {
			centerSprite.frameIndex  = 2;
			centerSprite = null;
		}		
	}
	
	
	public static void drawRangeValues(int current, int next, float textSize, float y, float x) {
		boolean active = Textures.isActive;
		Painter.setTextStyle(textSize, true, 0.0f, Paint.Align.RIGHT);
		// Current is right-aligned ending at x and next is left-aligned at x + 120, with the icon
		// drawn between them.
		canvas.drawText2(CardRenderer.numberFormat.format(((long)current)),x, y);
		Painter.setTextStyle(textSize, true, 0.0f, Paint.Align.LEFT);
		canvas.drawText2(CardRenderer.numberFormat.format(((long)next)), 120 + x, y);
		canvas.drawBitmap2(((Bitmap)CardRenderer.coinIcon3.target), ((int)(x + 20)), ((int)y) - 20, 80, 20);
	}	


    // block all the area from over scrolled
    public static void clampScroll(Sprite start, Sprite end)
    {
		float t = Engine.deltaTime;
		float halfHeight = start.vMax * 0.5f;
		// For example, a card with vMax 0.235 gives halfHeight 0.1175, topLimit 0.3325 and
		// bottomLimit -0.2825.
		float topLimit = 0.45f - halfHeight; // max top
		float bottomLimit = halfHeight - 0.4f;
		float threshold = topLimit - 0.01f;
		float bottomThreshold = topLimit + 0.01f;
        // The card stack spans from the top edge of the first card to the bottom of the last, plus
        // 0.02. If that is under 0.85 the whole list fits, so it is only eased back to topLimit.
        // The ±0.01 band stops it jittering around that limit.
        if(start.position.y - end.position.y + start.vMax + 0.02f < 0.85f) 
        {
					if(start.position.y < threshold) //up
					{
						float sc = t;
						if(start.position.y + sc > topLimit) sc = topLimit - start.position.y;
			            moveDraggables(0.0f, sc);
					}
					else if(start.position.y > bottomThreshold)
					{ //down
						float sc = -t;
						if(start.position.y + sc < topLimit) sc = -(start.position.y - topLimit);
			            moveDraggables(0.0f, sc);						
					}
        }
        else 
        {
        	float sc;
        	updateTouchPosition();
        	float halfWidth = start.uMax * 0.5f;
        	if(Textures.touching && touchY < 0.45f && touchY > -0.4f 
        			&&touchX > start.position.x - halfWidth	&&touchX< halfWidth + start.position.x)
        	{     		
	    		if(Textures.dragging)
				{
	        		// try up 
	        		sc= (Textures.pointerY[0] - Textures.downY[0]) / Textures.screenHeight;
		        	
		    		if(sc < Textures.dragThreshold && sc > -Textures.dragThreshold)
		    			sc =0.0f;
		    		else 
		    		{    			
		    			// a real drag drops the flagged sprites once
		    			if(debugMode)
		    			{
		    				dragDelta=0;
		    				removeFlagged(65536);
		    				debugMode =false;
		    			}
		    			// Pointer pixels grow downward while touchY grows upward (see
		    			// updateTouchPosition). The sign is flipped here and the drag is amplified
		    			// by 1.7.
		    			sc = -1.7f * sc;
		    		}
				}
				else sc =0.0f;
	
				if(sc< 0.0f&&start.position.y<topLimit) 
				{
					// Past the limit, the drag is scaled by 0.1 minus the overshoot, reaching zero
					// at 0.1. For example, 0.04 past the limit keeps 6% of the drag.
					float factor= 0.1f - (topLimit - start.position.y);
					if(factor<0.0f) factor =0.0f;
					sc= sc*factor; //interpolate
				}
				else if(sc> 0.0f&&end.position.y>bottomLimit)	
				{
					float factor= 0.1f - (end.position.y - bottomLimit);
					if(factor<0.0f) factor =0.0f;
					sc= sc*factor; //interpolate
				}
	    		moveDraggables(0.0f, sc);    		
        	}
        	else // move out 
        	{
        		if(start.position.y < topLimit)	{
			        sc = t;
			        if(start.position.y + sc >topLimit) sc = topLimit - start.position.y;
	        		moveDraggables(0.0f, sc);        		        			
        		}
        		else if(end.position.y > bottomLimit) {
        			sc = -t;
			        if(end.position.y + sc <bottomLimit) sc = -(end.position.y - bottomLimit);
	        		moveDraggables(0.0f, sc);
        		}
        	}
        }
	}

	public static void removeFlagged(int flags) {
		int cnt = spriteList.size();

		for(int i=0;i<cnt;i++)
        {
			Sprite ts = (Sprite)spriteList.get(i);	
            // Any shared bit selects a sprite, not an exact match of flags.
            if((ts.frameWidth & flags)> 0)
                ts.frameIndex= 2;
		}

		// Phase -1 is replaced by itemCount. Otherwise, only a call with exactly 8192 resets phase
		// to 0.
		if(phase == -1)	{
			phase = itemCount;
		}
        else if(flags == 8192) {
        	phase = 0; // reset
        }
	}
	
	public static boolean isStateChanged() {
		ItemData saved = Game.current.savedData;
		ItemData current = buttonManager;
		
		// Only the listed fields decide; a difference confined to any other field reports no
		// change.
		if(current.first != saved.first
			|| current.second != saved.second
			|| current.third != saved.third
			|| current.fifth != saved.fifth
			|| current.sixth != saved.sixth
			|| current.seventh != saved.seventh
			|| current.eighth != saved.eighth
			|| current.ninth != saved.ninth
			|| current.tenth != saved.tenth
			|| current.eleventh != saved.eleventh)
			return true; //diff - save
		return false;
	}
	
	
    public static void saveQueue(boolean isSync)
    {
		if(!buyLog.isEmpty()) {
			boolean isDemo = Clock.demoMode;
			StringBuilder s = new StringBuilder();
			int cnt = buyLog.size(); 
			for(int i=0;i<cnt;i++) 
			{
				BuyEntry bt = (BuyEntry)buyLog.get(i);
				if(s.length() >0) s.append("#");
				// Entries are flattened as type#index#itemId#count with the same separator between
				// entries. A reader has to split the result into groups of four, e.g.
				// "1#2#3#4#5#6#7#8" for two entries.
				s.append(bt.type).append("#").append(bt.index)
						.append("#").append(bt.itemId).append("#").append(bt.count);
			}
			Clock.pendingData = s.toString();
			
			//reset save bulk data
			buyLog.clear();

			// Event 30 is used for a sync save, 29 otherwise.
			Clock.sendEvent(isSync ? 30 : 29);
		}
	}	

}
