package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public abstract class CardRenderer {

	/**
	 * Groups thousands, e.g. 1234567 formats as "1,234,567". DecimalFormat is not synchronized, so
	 * this shared instance should only be used from one thread.
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");

	public static Painter bgImage 				= null;
	public static Painter bannerFont 			= null;
	public static Painter coinIcon;
	public static Painter coinIcon2;
	public static Painter canvas;
	public static Painter backgroundDrawer;
	public static Sprite bannerSprite 			= null;
	public static Sprite firstItem 				= null;
	public static Sprite activeItem 			= null;
	public static Sprite centerSprite 			= null;
	public static Sprite buttonSprite;
	public static Sprite focusedButton;
	public static Sprite backButtonWidget;
	public static Sprite activeCard;
	public static Painter backgroundPainter;
	public static Sprite targetCard;
	
	public static Painter bufferCanvas;
	public static Painter buttonPainter;
	public static Sprite dragItem;
	public static Renderer badgeImage 			= null;
	public static Painter badgeFrame;
	public static Renderer emptyCard;
	public static Renderer hintText;
	public static Renderer frameTexture;
	
	
	public static boolean compact;
	public static float cardOffset;
	
	public static final Scene scene = new Scene();
	public static final ArrayList spriteList = new ArrayList<>();
	public static final ArrayList activeItems = new ArrayList<>();
	
	/**
	 * Passing an existing output redraws into its bitmap and refreshes that texture; passing null
	 * builds a new 512x256 bitmap and a new renderer, which the caller must keep.
	 */
	public static Renderer renderTournamentImage(Renderer output, Sprite main) {
		Painter painter = new Painter(2);
    	
        if(output==null) painter.createBitmap(512, 256);        
        else {
        	painter.setBitmap(output.getFirst().getBitmap());
        }
        
        // The reused bitmap still holds the previous frame, so it is cleared before drawing.
        painter.clearBitmap();
        
        //draw background
		painter.drawBitmap2((Bitmap)backgroundDrawer.target, 0, 0, 512, 256);

		
		// Tournaments open only from player level 11.
		if(Game.current.state.playerLevel<=10){
			//not unlocked yet
			Painter.setTextStyle(32, false, 0, Align.CENTER);
			Painter.setColor(0xFFCCCC00);
			
			painter.drawText2(Engine.activity.getString(R.string.tournament_unlock_note), 256, 128);
			
			
		} else {
			//look for an event that has not ended yet
			ArrayList ts = Game.timedEvents;
			int size = ts.size();
			boolean hasEvent = false;
			
			if(size!=0){
				long currentTime = Clock.now();
				int index=0;
				
				//skip ended events
				while(index<size && ((ItemFilter) ts.get(index)).endTime<=currentTime) index++;
				
				// Events before index have ended; one with endTime still ahead, or flag bit 1
				// (tournament started), means there is something to show even when every listed
				// event has ended.
				hasEvent = index<size || (Game.current.flags&1)>0;
			}
			
			if(hasEvent){
				ItemFilter currentT = Game.nextEvent();
				ItemFilter next = Game.followingEvent();
				
				if(currentT!=null && (Game.current.flags&1)>0){//tournament started
					
					Painter.setTextStyle(34, false, 0, Align.CENTER);
					Painter.setColor(0xFF00CC00);
					painter.drawText2(currentT.getName(), 256, 56);
				
					
					Painter.setTextStyle(54, false, 0, Align.LEFT);
					Painter.paint.setColor(0xFFD49F43);
					painter.drawText2(String.valueOf(Game.current.state.points), 100, 154);
					
					
					// Each dynamic sprite is added only when no actor of its type exists, so
					// repeated redraws do not stack copies.
					if(findActorByType(61)==null) addAnimatedSprite(0.09f, 0.1f, main.position.x-0.3f, main.position.y , -4, 1, 61, emptyCard, false, false);
					
					if(currentT.endTime<Clock.now()){//event has ended
						if(next!=null){//draw next tournament name
							String nextName = next.getName();
							
							Painter.setTextStyle(28, false, 0, Align.RIGHT);
							Painter.setColor(0xFFCCCCCC);
							painter.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.next, new StringBuilder(), ": "), 480, 204);
							
							
							drawFittedText(painter, nextName, false, 28, 2, Paint.Align.RIGHT, 250);
							Painter.setColor(0xFF00CC00);
							painter.drawText2(nextName, 424, 204);
							
							if(findActorByType(65)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x-0.26f, main.position.y-0.11f, -4, 1, 65, hintText, false, false);
							
							
						}
						
						
						Painter.setTextStyle(28, false, 0, Align.CENTER);
						
						Painter.setColor(0xFFEEEE00);
						
						if((Game.current.flags&2)>0){
							painter.drawText2(Engine.activity.getString(R.string.finished), 256, 100);
							
							Painter.setTextStyle(26, false, 0, Align.RIGHT);
							Painter.setColor(0xFFFFFFFF);
							
							// A pending value of 1 shows the champion text; any other value is
							// shown as the rank number.
							if(Game.current.pending==1){
								StringBuilder builder = new StringBuilder();
								TextUtil.appendResourceWith(Engine.activity, R.string.index, builder, ": ");
								painter.drawText2(TextUtil.resourceToString(Engine.activity, R.string.champion, builder), 480, 100);
							} else {
								StringBuilder builder = new StringBuilder();
								TextUtil.appendResourceWith(Engine.activity, R.string.index, builder, ": ");
								painter.drawText2(builder.append(Game.current.pending).toString(), 480, 100);
							}
							drawSlot(painter, Game.current.height, 348, 80, 26);
							
							Painter.setTextStyle(36, false, 0, Align.LEFT);
							
							if(Game.current.timer>0){
								Painter.setGreenColor();
								painter.drawText2(String.valueOf(Game.current.timer), 430, 154);
								
								painter.drawBitmap2((Bitmap)coinIcon.target, 400, 130, 26, 26);
								
							}
							
							if(Game.current.width>0){
								Painter.setGrayColor();
								painter.drawText2(numberFormat.format(Game.current.width), 270, 154);
							}
							
							
							//hide unused dynamic items
							reserveSlots(61, 65, 0, 0);
						} else {
							painter.drawText2(Engine.activity.getString(R.string.waiting_for_results), 256, 100);
							
							if(findActorByType(63)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x+0.26f, main.position.y+0.05f, -4, 1, 63, hintText, false, false); 
							
							// Type 65 exists here only if a next event was found above.
							reserveSlots(61, 63, 65, 0);
						}
						
					} else {//event is running
						Painter.setTextStyle(30, false, 0, Align.CENTER);
						Painter.setColor(0xFFCCCC00);
						painter.drawText2(Game.formatTime(currentT.endTime-Clock.now()), 256, 100);
						
						if(findActorByType(62)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 62,
								buildButtonText(null, buttonPainter, Engine.activity.getString(R.string.continue_), 44, 1), true, false);
						
						if(findActorByType(63)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x+0.26f, main.position.y+0.05f, -4, 1, 63, hintText, false, false);
						
						//detach prev button
						reserveSlots(61, 62, 63, 64);
						
						
					}
					
				} else if((currentT!=null && currentT.endTime>=Clock.now()) || next==null){
					// With currentT and next both null, only the background is drawn and
					// reserveSlots is not called.
					if(currentT!=null){//event can be joined
						//draw event name
						Painter.setTextStyle(28, false, 0, Align.RIGHT);
						Painter.setColor(0xFF00CC00);
						painter.drawText2(currentT.getName(), 480, 54);
						
						Painter.setTextStyle(28, false, 0, Align.CENTER);
						Painter.setColor(0xFFCCCC00);
						painter.drawText2(Game.formatTime(currentT.endTime-Clock.now()), 256, 100);
						
						Painter.setTextStyle(26, false, 0, Align.CENTER);
						Painter.paint.setColor(0xFFEEEEEE);
						
						
						
						painter.drawText2(Engine.activity.getString(R.string.tournament_note_1), 256, 136);
						painter.drawText2(Engine.activity.getString(R.string.tournament_note_2), 256, 162);
						
						
						if(findActorByType(57)==null) addAnimatedSprite(0.2f, 0.05f, main.position.x-0.26f, main.position.y+0.12f, -4, 1, 57,
								buildButtonText(null, buttonPainter, Engine.activity.getString(R.string.rewards), 50, 1), true, false);
						
						
						if(findActorByType(58)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 58,
								buildButtonText(null, buttonPainter, Engine.activity.getString(R.string.start), 50, 1), true, false);
						
						//detach prev button
						reserveSlots(57, 58, 0, 0);
					}
					
				} else {//display next event time
					Painter.setTextStyle(26, false, 0, Align.CENTER);
					Painter.setColor(0xFFCCCC00);
					painter.drawText2(Engine.activity.getString(R.string.next_tournament), 256, 60);
					
					
					//calculate time remaining for next
					painter.drawText2(Game.formatTime(next.startTime-Clock.now()), 256, 164);
					
				
					Painter.setTextStyle(38, false, 0, Align.CENTER);
					Painter.setColor(0xFF00CC00);
					painter.drawText2(next.getName(), 256, 116);	
					
						
					
					if(findActorByType(56)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 56, hintText, false, false);

					
					//detach prev button
					reserveSlots(56, 0, 0, 0);
					
				}
				
			} else {//no event and no next event
				int x = 256;
				int y = 90;
			    
				Painter.setTextStyle(30, false, 0, Align.CENTER);
				Painter.setColor(0xFFCCCC00);
				
				painter.drawText2(Engine.activity.getString(R.string.no_tournament_note_1), x, y);
				Painter.paint.setColor(0xFFEEEEEE);
				painter.drawText2(Engine.activity.getString(R.string.no_tournament_note_2), x, 140);
				painter.drawText2(Engine.activity.getString(R.string.no_tournament_note_3), x, 180);
			
				//detach prev button
				reserveSlots(0, 0, 0, 0);
			}
		}
		
		
		
		//convert bitmap to texture
		if(output==null) {
			output = Textures.createRenderer(TextureLoader.createFromBitmap((Bitmap) painter.target), Textures.defaultShader);
			
		} else {
			output.getFirst().refresh();
		}
		

		return output;
	}
	
	/**
	 * Each row appears only once reload passes its index, so a growing reload reveals the rows one
	 * by one. For example, with a non-special kind, reload 5 and compact off: the destroyed row is
	 * at y 210, the experience step adds 84 + 120 to reach 498, and the reward row is drawn at
	 * 498.
	 */
	public static void drawCampStats(){
		// The compact layout starts 20 pixels higher and adds its own 20-pixel gaps below.
		int y = compact?190:210;
		// Row spacing is 84 for other kinds; special kinds use 72 with a level-up (speed > 0) and
		// 80 without.
		final int dy = Game.playerState.isSpecialKind()?(Game.playerState.speed>0?72:80):84;

		UnitStats state = Game.playerState;
		
		if(state.reload>0 && state.isSpecialKind()){//camp damage
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.camp_damage, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.CENTER);
			Painter.setColor(0xFFE87800);
			canvas.drawText2("% " + state.damage, 200, y);	
			y+=dy;
		}
		
		if(state.reload>1){//destroyed num
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.num_destroyed, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.CENTER);
			Painter.setColor(0xFFE87800);
			canvas.drawText2(String.valueOf(state.ammo), 200, y);	
			y+=dy;
		}
		
		
		if(state.reload>2){//experience
			// Adds the experience sprite only once; later calls still advance y by the same
			// amount, so the rows below it keep their place.
			if(findActorByType(-22)==null){
				// With a level-up (speed > 0), the bar runs from cooldown to cooldown + health;
				// otherwise it runs from lives to health.
				int previous = state.speed>0?state.cooldown:Game.current.lives;
				int current = state.speed>0?Game.current.health+previous:Game.current.health;
				
				float yPos = state.isSpecialKind()?0.1f:0.15f;
				if(compact) yPos += 0.02f;
				
				String icon;
				if(state.isSpecialKind()){
					StringBuilder builder = new StringBuilder();
					TextUtil.appendResourceWith(Engine.activity, R.string.gained_exp, builder, ": ");
					icon = builder.append(state.level).append("+ ").toString();
				} else {
					icon = Engine.activity.getString(R.string.exp);
				}
				Renderer output = buildColoredText(null, icon, current , previous, 0xFF00FF00);
				addAnimatedSprite(0.58f, 0.0725f, 0.f, yPos, -7, 0x102000, -22, output, true, false);
			}
			
			//add gained exp
			int dy2 = state.isSpecialKind()?80:120;
			y+=dy+dy2;
			
			if(compact) y+=20;
		}
		
		if(compact && state.reload>3){//this level earning
			
			// Positive earnings get a leading "+"; zero and negative values print as they are, and
			// only positive values get a badge.
			String text = state.earnings>0?"+"+state.earnings:String.valueOf(state.earnings);
			
			if(state.earnings>0){
				if(findActorByType(-10)==null){
					Sprite s = addSprite(0.4f, 0.1f, 0.0f, 0.02f, -7.5f, 1<<20, -10, buildBadge(state.earnings, 54, 3), true);
					s.alpha = s.position.y+0.1f;//use for animation
				}
			}
			
			Painter.setTextStyle(90, true, 0, Align.LEFT);
			Painter.paint.setColor(0xFFD49F43);
			
			canvas.drawText2(text, 520, y);	
			
			
			
			// The icon box spans y - 90 to y + 20 so that it sits around the 90-point text
			// baseline.
			canvas.drawBitmap2(emptyCard.getFirst().getBitmap(), 410, y-90, 90, 110);
			
			
			
			y+=dy+20;
		}
		
		if(state.reload>4){//rewards text
			Painter.setTextStyle(60, true, -0.3f, Align.CENTER);
			Painter.setColor(0xFF00DC00);
			canvas.drawText2(Engine.activity.getString(R.string.reward), 512, y);	
			
			y+=dy;
		}
		
		// Stays 0 only while reload <= 5; every later row that uses texCol needs reload > 6, so it
		// is always 420 or 210 by then.
		int texCol = 0;
		final int margin = 48;
		
		
		
		if(state.reload>5){//level up
			if(state.speed>0){
				Painter.setTextStyle(60, false, 0, Align.RIGHT);
				Painter.setColor(0xFFFFFFFF);
				canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.level_up, new StringBuilder(), " :"), 920, y);	
				
				Painter.setTextStyle(64, false, 0, Align.LEFT);
				Painter.setGreenColor();
				
				texCol = 420;
				canvas.drawBitmap2((Bitmap)coinIcon.target, texCol - margin - 10, y - 42, 48, 48);	
				canvas.drawText2(String.valueOf(state.speed), texCol, y);
				y+=dy;
			} else {
				texCol = 210;
			}
		}
		
		if(state.reload>6 && !compact && state.isSpecialKind()){//victory rating
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.victory, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setGreenColor();
			
			// Icon x is texCol - 58, e.g. 420 - 48 - 10 = 362; the 48-pixel icon ends at 410, 10
			// pixels before the number.
			canvas.drawBitmap2((Bitmap)coinIcon.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawText2(String.valueOf(state.victoryReward), texCol, y);
			
			y+=dy;
		}

		
		final NumberFormat nf = numberFormat;
		
		
		if(state.reload>7){//destroyed amount
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.destroying_enemy, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setDefaultColor();
			
			canvas.drawBitmap2((Bitmap)coinIcon2.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawText2(nf.format(state.count), texCol, y);
			
			
			
			y+=dy;
		}
		
		if(state.reload>8 && state.isSpecialKind()){//defending camp
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawText2(TextUtil.resourceToStringWith(Engine.activity, R.string.defending_camp, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setDefaultColor();
			
			canvas.drawBitmap2((Bitmap)coinIcon2.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawText2(nf.format(state.hp), texCol, y);
			
		}
		
	}
	
	/**
	 * Walks backwards so that removing at index i never skips the next entry; every occurrence of
	 * the same sprite is removed, and a dirty sprite's texture is released once and its shader
	 * cleared.
	 */
	public static void removeSprite(Sprite actor) {
		for(int i = spriteList.size()-1 ; i >=0;i--){
			Sprite s = (Sprite) spriteList.get(i);
			if(actor==s){
				if(actor.dirty){
					TextureLoader.release(actor.shader.getFirst());
					actor.shader = null;
				}
				spriteList.remove(i);
			}
		}
	}
	
	public static boolean hasPendingSprite(){
		int size = spriteList.size();
		for(int i =0;i<size;i++){
			Sprite s = (Sprite) spriteList.get(i);
			// Frame indexes 1 and 2 count as pending; any other value does not.
			if(s.frameIndex==1 || s.frameIndex==2){
				return true;
			}
		}
		return false;
	}

	/**
	 * Each item's sprite tag becomes 7000 plus its list index, so the third item gets 7002; tags
	 * shift whenever the list order changes, so this must run again after items are added or
	 * removed.
	 */
	public static void assignItemIds() {
		final int len =  activeItems.size();
		for(int i =0;i<len;i++){
			((Effect) activeItems.get(i)).sprite.tag = 7000+ i;
		}
		
	}
	
	
	
	
}
