package app.render;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import com.novinsheed.mpa3.R;
import java.util.ArrayList;

public abstract class UiRenderer {
	
	public static Painter badgeFrame;
	public static float offsetX;
	public static Painter coinIcon;
	public static Painter coinIcon2;
	public static Painter bannerFont;
	public static Painter titleFont;
	public static int menuSelection;
	public static int currentSlotValue;
	public static int lastCode;
	public static Painter[] canvases;
	public static Renderer costText;
	public static Renderer dialogBackground;
	public static Renderer backgroundRenderer;
	public static BackgroundState background2;
	public static PlayerInfo lastMessage;
	public static Sprite activeCard;
	public static boolean compact;
	public static Painter backgroundPainter;
	
	public static Sprite friendActor = null;
	public static Sprite followerActor = null;
	public static Sprite firstItem = null;
	public static Sprite lastItem = null;
	public static Sprite activeItem = null;
	public static Sprite backgroundSprite = null;
	public static Painter bufferCanvas = null;
	public static Renderer friendsLabel = null;
	public static Renderer followersLabel = null;
	public static Renderer bothLabel = null;
	
	public static final BackgroundState buttonManager = new BackgroundState();
	
	public static float offsetY = 0.0f;
	public static float cameraAngle = 0.0f;
	public static int phase = 0;
	public static int currentMenu = 0;
	public static int dragDelta = 0;
	public static long lastSearchTime = 0L;
	public static long lastFrameTime = 0L;
	
	public static final ArrayList spriteList = new ArrayList<>();
	public static final ArrayList buttonList = new ArrayList<>();
	public static final ArrayList buyLog = new ArrayList<>();
	public static final ArrayList animationSlots = new ArrayList<>();
	public static final ArrayList activeItems = new ArrayList<>();
	public static final ArrayList pendingItems = new ArrayList<>();
	public static final ArrayList activeItems2 = new ArrayList<>();
	public static final ArrayList capacityPanels = new ArrayList<>();

 	public static void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
        // Player details go into the body only when the current game is dirty.
        if (GameEngine.current.dirty) { 
        	StringBuilder sb = new StringBuilder(); 
        	ResourceText.appendResource(Engine.activity, R.string.username, sb, ": "); 
        	sb.append(GameEngine.current.state.name);sb.append("\n");
        	ResourceText.appendResource(Engine.activity, R.string.level, sb, ": ");
        	sb.append(GameEngine.current.state.level);sb.append("\n");
        	emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }
        // Checking for a handler first avoids an exception when no email app is installed.
        if (emailIntent.resolveActivity(Engine.activity.getPackageManager()) != null) Engine.activity.startActivity(emailIntent);
	}
 	
 	public static void shareApp() {
 		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
 	    shareIntent.setType("text/plain");
 	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
 	    StringBuilder shareBody = new StringBuilder();
 	    String promo = ResourceText.appendResourceToString(Engine.activity, R.string.promo_text, shareBody, "\n\n");
 	    
 	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, promo + "https://myket.ir/app/com.example.mpa3");
 	    Engine.activity.startActivity(Intent.createChooser(shareIntent, Engine.activity.getString(R.string.promo_choose)));
	}
	
	public static void advanceLevel(){
		// Steps reload once per 0.2 s up to 4. Subtracting 0.2 carries the leftover time into the
		// next step.
		if (GameEngine.playerState.reload < 4) {
			GameEngine.playerState.scale += Engine.smoothedDelta;
			if (GameEngine.playerState.scale > 0.2f) {
				GameEngine.playerState.scale-=0.2f;
				GameEngine.playerState.reload++;
				drawScreen(24);
				GameFlow.playSoundIndex(4);
			}
		}
	}
	
		
	public static void update () {
		int i, j;
		// Walks backwards so that a sprite removed during this pass does not cause the next one to
		// be skipped.
		for (i=spriteList.size()-1;i>-1;i--) {
			final Sprite current = (Sprite) spriteList.get(i);
			
			// Bit 0x4000 of frameWidth marks a one-shot pulse. alpha serves as the sine phase and
			// runs from 0 to about pi, so the scale swells to 1.15 times the end size and comes
			// back. For example, phase pi/2 gives endX * 1.15.
			if ((current.frameWidth & 0x4000)>0) { // pulse animation
				current.alpha+= Engine.smoothedDelta*20.0f;
				if (current.alpha>3.1416f) {
					current.frameWidth = current.frameWidth & (~0x4000);
					current.alpha=0.0f; 
				}
				float doubleSize = (float)Math.sin(current.alpha);
				current.scaleX=current.endX+current.endX*doubleSize*0.15f;
				current.scaleY=current.endY+current.endY*doubleSize*0.15f;
				current.updateTransform();
				// Once the pulse ends, a sprite that is still in a fade state gets alpha reset to
				// 1, which means fully shown, because alpha was borrowed as the phase.
				if (((current.frameWidth & 0x4000) == 0) && current.frameIndex > 0)
					current.alpha = 1;
			} else if (current.frameIndex > 0) {
				// frameIndex 1 fades in, 2 fades out and 3 is settled. Both fades run at 9 alpha
				// per unit of smoothedDelta.
				final int state = current.frameIndex;
				if (state == 1) {
					current.alpha+=Engine.smoothedDelta*9.0f;
				} else if (state == 2 && (current.alpha-=Engine.smoothedDelta*9.0f) < 0.0f) {
					// this ends the pass over the sprite list
					if (dragDelta> 0 && dragDelta== current.frameHeight && getItemKind(current.frameHeight) == 2)
						break;
					// The colour is restored to full before removal unless the sprite is dirty.
					if (!current.dirty) current.shader.lightColor[0]=current.shader.lightColor[1]=current.shader.lightColor[2]=current.shader.lightColor[3]=1.0f;
					removeSprite (current);
					continue;
				}
				if (state == 1 || state == 2) {
					// Clamping at 1 and switching to state 3 stops the fade. Scale is then
					// interpolated from start to end by alpha.
					if (current.alpha>1.0f) { 
						current.alpha=1.0f; 
						current.frameIndex = 3;
					}
					if (current.shader!=backgroundRenderer) {
						current.shader.lightColor[0]=current.alpha;
					}
					else current.shader.lightColor[0]=1.0f;
					current.scaleX = current.startX + (current.endX - current.startX) * current.alpha;
					current.scaleY = current.startY + (current.endY - current.startY) * current.alpha;
					current.updateTransform();
				}
			}

			// Floating text drifts up. Here alpha holds the y limit past which it fades at 3 per
			// unit delta, and the sprite is removed once the colour drops below 0.
			if (current.frameHeight==-10) {
				current.position.y += 0.1f * Engine.smoothedDelta;
				current.updateTransform();
				if (current.position.y> current.alpha) current.shader.lightColor[0]-=Engine.smoothedDelta*3;
				if (current.shader.lightColor[0]<0) removeSprite (current);
			} else if (current.frameHeight == -23) {
				// Shrinks at 2.4 per unit delta down to endY, keeping the width-to-height ratio.
				// Brightness is 1 + (endY - scaleY) * endX. For example, endX 2, endY 0.1 and
				// scaleY 0.3 give 0.6, rising to 1 on arrival.
				float mmmmmm= current.scaleX/current.scaleY;
				current.scaleY -= Engine.smoothedDelta*2.4f;
				
				if (current.scaleY<current.endY) current.scaleY=current.endY;
				
				current.scaleX=mmmmmm*current.scaleY;
				current.updateTransform();
				current.shader.lightColor[0]= 1.0f + (current.endY-current.scaleY)*current.endX;
			}
			
			// horizontal slide: 0x20 moves right, 0x40 moves to the next slot
			if ((current.zOrder & 0x30) > 0) {
				// The low nibble of zOrder is the slot index. Only bits 0x10 and 0x20 start
				// motion, and without 0x20 the sprite moves left.
				j=current.zOrder & 0x0f;
				final float newVelX ;
				if ((current.zOrder & 0x40) > 0) {
					if ((current.zOrder & 0x20) > 0) j++; else j--;
					newVelX=getSlotOffset(j); 
				} else if ((current.zOrder & 0x20) > 0) newVelX=0.025f;
				else newVelX=-0.025f;
				
				// Moves at 0.7 per unit delta and snaps exactly onto parent x plus the target
				// offset.
				if ((current.zOrder & 0x20) > 0) {
					current.position.x += Engine.smoothedDelta * 0.7f;
					if (current.position.x>current.parent.position.x+newVelX) {
						current.position.x = current.parent.position.x+newVelX;
						if ((current.zOrder & 0x40) > 0) {
							// Clearing 0x30 here stops further motion. The new slot is kept in the
							// low nibble with 0x40.
							current.zOrder = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							// In non-slot mode, 1 or 2 records which side the slide ended on.
							current.zOrder = 1;
							showItemActions(current);
						}
					}
				} else { //left 
					current.position.x -= Engine.smoothedDelta * 0.7f;
					if (current.position.x<current.parent.position.x+newVelX)
					{
						current.position.x = current.parent.position.x+newVelX;
						if ((current.zOrder & 0x40) > 0) {
							current.zOrder = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							current.zOrder = 2;
							showItemActions(current);
						}
					}
				}
				
				current.updateTransform();
			}
		}
		
		// scaleX is reused as elapsed time and scaleY as the duration. When the time is up, the
		// sprite starts fading out and the panel leaves the list. Walking backwards keeps
		// remove(i) safe.
		for (i=capacityPanels.size()-1;i>=0;i--) {
			final Marker panel = (Marker) capacityPanels.get(i);
			panel.scaleX+=Engine.deltaTime;
			if (panel.scaleX> panel.scaleY) {
				panel.sprite.frameIndex = 2;
				capacityPanels.remove(i);
			}
		}
		
		if (backgroundSprite!=null) { // hand hint moving up and down
			// States 1 and 2 bob between startY and endY. States 3 and 4 alternate the click and
			// drag textures, and the old texture is deleted before the new one is loaded.
			switch (backgroundSprite.zOrder) {
			case 1:
				backgroundSprite.position.y +=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y> backgroundSprite.endY) backgroundSprite.zOrder=2;
				break;
			case 2:
				backgroundSprite.position.y -=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y< backgroundSprite.startY) 
					backgroundSprite.zOrder=1;
				break;
			case 3:
				backgroundSprite.position.y -=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y< backgroundSprite.startY) {
					TextureLoader.delete(backgroundSprite.shader.getFirst());
					backgroundSprite.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_drag, false));
					backgroundSprite.zOrder=4;
				}
				break;
			case 4:
				backgroundSprite.position.y +=Engine.smoothedDelta*0.3f;
				if (backgroundSprite.position.y> backgroundSprite.endY) {
					TextureLoader.delete(backgroundSprite.shader.getFirst());
					backgroundSprite.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_click, false));
					backgroundSprite.zOrder=3;
				}
				break;
			}	
			backgroundSprite.updateTransform();
		}
		final int maxCount = spriteList.size();
		// While any sprite is still fading out, no menu or phase logic runs this frame.
		for (i=0;i<maxCount;i++) if (((Sprite) spriteList.get(i)).frameIndex == 2) return;
		if (GameEngine.current.dirty) {
	  		if (InputState.uiState == 5) {
	    		j=activeItems.size();
	    		for (i=0;i<j;i++) {
	    			final SpriteSlot slot = (SpriteSlot)activeItems.get(i);
	    			if (GameEngine.playerDistance<slot.sprite.scaleX) {
	    				// The card is redrawn only when the slot crosses the distance threshold,
	    				// not on every frame.
	    				if (!slot.active) {drawUnitCard(slot.left.shader, slot, true); slot.active = true;}
	    			} else {
	    				if (slot.active) { 
	    					drawUnitCard(slot.left.shader, slot, false);
	    					slot.active = false;
	    				}
	    				if (GameEngine.current.state.mode==1 && backgroundSprite==null && slot.sprite.count>2 && GameEngine.playerEntity == null && GameEngine.playerState.kind <= 0)
	    					setSpriteState(slot.left, 3);
	    			} 
	    		}				
				if (compact) {
					// Remaining milliseconds in the round, floored at 0. For example, a 60 s round
					// started 45 s ago gives 15000, which is below the 20000 at which the timer
					// card is shown.
					long remaining = GameFlow.roundSeconds * 1000L + ServerProtocol.session.startTime - ServerProtocol.currentClock();
					if (remaining<0) remaining=0;
					if (remaining<20000 && phase==0) {
						offsetY+=Engine.smoothedDelta;
						// offsetY is a half-second tick shared across menus. Subtracting 0.5
						// instead of zeroing keeps the cadence steady.
						if (offsetY>0.5f) {
							offsetY=offsetY-0.5f;
							if (activeCard==null) activeCard = addAnimatedSprite (0.28f, 0.14f, 0f, 0.25f, 0f, 32768, 0, drawTimerCard(null, remaining), true, false);
							else drawTimerCard(activeCard.shader, remaining);
						}
					} else if (activeCard!=null) {
						activeCard.frameIndex = 2;
						activeCard = null;
					}
				}
				switch (phase) {
				case 23: 
					// reload climbs one step every 0.2 s up to 9. The early return lets each step
					// draw and play its sound on its own.
					if (GameEngine.playerState.reload < 9) {
						GameEngine.playerState.scale += Engine.smoothedDelta;
						if (GameEngine.playerState.scale > 0.2f) {
							GameEngine.playerState.scale-=0.2f;
							GameEngine.playerState.reload++;
							drawScreen(23);
							GameFlow.playSoundIndex(4);
							return;
						}
					}
					break;
				case 24: advanceLevel(); return;
	    		}
	  		} else {
	  			if (phase>0) {
		  			switch (phase) {
		  			// The phase-to-argument mapping is not sequential: 18 maps to 11, 19 to 9 and
		  			// 20 to 10.
		  			case 10: scrollItems(1); break;
		  			case 11: scrollItems(2); break;
		  			case 12: scrollItems(3); break;
		  			case 13: scrollItems(4); break;
		  			case 14: scrollItems(5); break;
		  			case 15: scrollItems(6); break;
		  			case 16: scrollItems(7); break;
		  			case 17: scrollItems(8); break;
		  			case 18: scrollItems(11); break;
		  			case 19: scrollItems(9); break;
		  			case 20: scrollItems(10); break;
		  			case 24: advanceLevel(); break;
		  			case 34: 
		  			case 35: clampScroll(firstItem, lastItem); break;
		  			}
	  			}
				switch (currentMenu) {
				case 1: 
					offsetY+=Engine.smoothedDelta; 
					if (offsetY>0.5f) {
						// drawMineCard reports a count through a[0]. The same array is reused for
						// the second card.
						final int[] a = new int[1];
						offsetY-=0.5f;
						drawMineCard(friendActor.shader, bannerFont, false, a);
						if (a[0]>0) {
							// A receive button is added only if none with the same type is already
							// showing.
							if (findActorByType(1)==null) {
								if (!ServerProtocol.busy && ServerProtocol.currentClock() - lastSearchTime > 15000L) {
									final Renderer textRenderer = createLabelTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, friendActor.position.x-0.25f, friendActor.position.y-0.045f, -4.0f, 1, 1, textRenderer, true, true);
								}
							}
						}
						drawMineCard(followerActor.shader, bannerFont, true, a);
						if (a[0]>0) {
							if (findActorByType(2)==null) {
								if (!ServerProtocol.busy) {
									final Renderer textRenderer = createLabelTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, followerActor.position.x-0.25f, followerActor.position.y-0.045f, -4.0f, 1, 2, textRenderer, true, true);
								}
							}
						}
						if (phase==0 && !Engine.activity.paused) {
							// Request 4 goes out at most every 20 s. Otherwise request 24 is sent
							// when the level is above 5.
							if (ServerProtocol.currentClock()-lastFrameTime>20000 && !ServerProtocol.busy) {
								ServerProtocol.requestWithCooldown(4);
								lastFrameTime = ServerProtocol.currentClock();
							} else if (!ServerProtocol.busy && GameEngine.current.state.level>5) {
								ServerProtocol.requestWithCooldown(24);
							}
							final ArrayList events = ServerProtocol.eventList;
							if (!events.isEmpty()) {
								// Only one queued event is shown per half-second tick.
								final PlayerInfo info = (PlayerInfo) events.remove(0);
								j=capacityPanels.size()+50;
								switch (info.score) {
								case 1: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.bought, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 2: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.accepted_follow, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 3: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.accepted_friendship, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 4: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.rejected_follow, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 5: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.rejected_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 6: addFloatingText(j, 5f, ResourceText.resourceToString(Engine.activity, R.string.broke_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 7: drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, dialogBackground, 501, null, 0x0, null, 0x0); break;
								case 8: 
									lastMessage = info;
									drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, dialogBackground, 501, costText, 0x210, null, 0x0);break;
								}
							}
						}
						final Sprite c = findActorByType(-26);
						if (c!=null) 
							updateCounterCard(c.shader, c);
					}
					break;
				case 4: 
					if (InputState.touchActive && InputState.touchHeld && GameFlow.overlayState == 0) {
						
						// The drag is taken as a fraction of screen height, zeroed inside the dead
						// zone and scaled by 1.4. It is clamped so the first item stays at or
						// above 0.16 and the last at or below -0.25.
						float dy = (-InputState.touchY[0] + InputState.originY[0])/InputState.screenHeight;
						if (dy<InputState.dragDeadZone && dy>-InputState.dragDeadZone) dy=0;
						else dy=dy*1.4f;
	
						if (firstItem.position.y+dy<0.16f) dy=0.16f-firstItem.position.y;
						if (lastItem.position.y+dy>-0.25f) dy=-0.25f-lastItem.position.y;
						moveDraggables(0f, dy);
						final ArrayList entities = GameEngine.entities;
						j=entities.size();
						// Entities shift by the same amount so they stay aligned with the
						// draggable items.
						for (i=0;i<j;i++)
							((UnitView) entities.get(i)).position.y+=dy;
					}
					GameEngine.updateEntities();
					break;
				case 8:
					adjustScroll(animationSlots, 0.45000002f);
					layoutSliders(animationSlots);
					adjustScroll(activeItems, 0.21f);
					break;
				case 32: 
	  				final ArrayList sl = pendingItems;
	  				adjustScroll(sl, 0.45000002f);
	  				layoutSliders(sl);
					break;
				case 64: 
					final ArrayList items = activeItems2;
					adjustScroll(items, 0.45000002f);
					layoutSliders(items);
					offsetY+=Engine.smoothedDelta; 
					if (offsetY>0.5f) {
						offsetY=offsetY-0.5f;
						// Sent only when idle, with no buys pending and no phase running.
						if (!ServerProtocol.busy && buyLog.isEmpty() && phase==0) {
							final ArrayList shops = ServerProtocol.shopList;
							// At most 50 ids are sent, joined by "#", and an empty list is sent as
							// "0". For example, ids 7 and 9 give "&fr_ids=7#9". The follower list
							// is appended to the same string.
							int maxc = shops.size();
							if (maxc==0)
								ServerProtocol.pendingChanges = "&fr_ids=0";
							else {
								final StringBuilder toSend = new StringBuilder();
								if (maxc>50) maxc=50;
								for (i=0;i<maxc;i++) {
									final BackgroundState b = (BackgroundState) shops.get(i);
									if (toSend.length() > 0) toSend.append("#");
									toSend.append(b.id);
								}
								ServerProtocol.pendingChanges = "&fr_ids=" + toSend;
							}
			
							final ArrayList fl = ServerProtocol.rewardList;
							maxc = fl.size();
							if (maxc==0)
								ServerProtocol.pendingChanges+="&fo_ids=0";
							else {
								final StringBuilder toSend = new StringBuilder();
								if (maxc>50)
									maxc=50;
								for (i=0;i<maxc;i++) {
									final BackgroundState b = (BackgroundState) fl.get(i);
									if (toSend.length() > 0) toSend.append("#");
									toSend.append(b.id);
								}
								ServerProtocol.pendingChanges+="&fo_ids=" + toSend;
							}
							ServerProtocol.requestWithCooldown(28);
						}
					}
					// cameraAngle works here as a 4 s timer for saving the queue.
					if ((cameraAngle +=Engine.smoothedDelta) > 4.0f) {
						cameraAngle =0;
						if (!ServerProtocol.busy) {
							saveQueue(false);
						}
					}
					break;
				case 128: 
					GameEngine.updateEntities();
					break;
				case 256: 
					if (!ServerProtocol.busy && phase==0) {
						offsetX+=Engine.smoothedDelta;
						if (offsetX > GameFlow.dotInterval) {
							StringBuilder m = new StringBuilder(Engine.activity.getString(R.string.finding_opponent));
							offsetX-=GameFlow.dotInterval;
							// Cycles 0 to 4. Case 4 falls through to 3, so request 36 fires once
							// per cycle while "..." is shown. Case 0 shows no dots.
							lastCode++; if (lastCode>4) lastCode=0;
							switch (lastCode) {
							case 1: m.append(" ."); break;
							case 2: m.append(" .."); break;
							case 4:
								ServerProtocol.requestWithCooldown(36);
							case 3: m.append(" ..."); break;
							}
							final Sprite c= findActorByType(-27);
							if (c!=null)
								renderTextTexture(c.shader, null, m.toString(), 512, 64, 0xffdddddd, 60, Paint.Align.RIGHT);
						}
					}
					break;
				case 512:
					if (InputState.touchActive && InputState.touchHeld) {
						// The bound depends on the cursor. For example, cursorPosition 0.35 gives
						// 0.1, so the first item's x cannot exceed 0.1 and the last's cannot go
						// below -0.1.
						final float maxy= 0.1f - (InputState.cursorPosition-0.35f)*0.5f;
						float dx=(InputState.touchX[0]-InputState.originX[0])/InputState.screenWidth;
						if (dx<InputState.dragDeadZone && dx>-InputState.dragDeadZone) dx=0; else dx=dx*2;
		
						if (firstItem.position.x+dx>maxy) dx=maxy-firstItem.position.x;
						if (lastItem.position.x+dx<-maxy) dx=-maxy-lastItem.position.x;
						moveDraggables(dx, 0f);
					}
					break;
		  		}
	  		}
		}
	}

	/**
	 * Returns the match with the highest index, or null if none matches.
	 */
	public static Sprite findActorByType(int n) {
		final int maxi = spriteList.size()-1;
		int i;
		Sprite current;
		for (i=maxi;i>=0;i--) {
			current = (Sprite) spriteList.get(i);
			if (current.frameHeight==n) return current;
		}
		return null;
	}
	
	public static Renderer getStatusLabel (int reaction) {
		// Bit 1 and bit 2 together take priority. Each label texture is created once and then
		// cached. Neither bit set returns null.
		if ((reaction & 3) == 3) {
			if (bothLabel == null) bothLabel = createLabelTexture(null, backgroundPainter, Engine.activity.getString(R.string.both_fr_fo), 40, 1);
			return bothLabel;
		} if ((reaction & 1) > 0) {
			if (followersLabel == null) followersLabel = createLabelTexture(null, backgroundPainter, Engine.activity.getString(R.string.followers), 40, 1);
			return followersLabel;
		} else if ((reaction & 2) > 0) {
			if (friendsLabel == null) friendsLabel = createLabelTexture(null, backgroundPainter, Engine.activity.getString(R.string.friends), 40, 1);
			return friendsLabel;
		} else return null;
	}
}
