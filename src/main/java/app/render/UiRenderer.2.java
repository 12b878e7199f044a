package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import app.graphics.Vec3;

import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static UI state and the touch dispatcher for the game's menus. Every field is shared across
 * screens, so a value set by one action stays in place until another action overwrites it.
 */
public abstract class UiRenderer
{
  public static Painter titlePainter;
  public static Painter subtitlePainter;
  public static float cameraOffsetY;
  public static Painter labelPainter;
  public static Painter valuePainter;
  public static int previousScreen;
  public static Painter infoPainter;
  public static int menuSelection;
  public static int levelIndex;
  public static int layoutMode;
  public static int classLevel;
  public static int pendingClassLevel;
  public static int currentSlotValue;
  public static int selectedIndex;
  public static int highlightIndex;
  public static Renderer panelRenderer;
  public static Renderer actionButton;
  public static Sprite focusSprite;
  public static Renderer cancelButton;
  public static Renderer highlightButton;
  public static String statusText;
  /**
   * The profile last picked in the 4000–4999 range. The social actions (24–34 and 520–524) act on
   * it, and it is assigned even when the lookup returns null.
   */
  public static BackgroundState background2;
  public static LinkNotice assetLoader;
  public static Sprite scrollSprite;
  public static Painter smallPainter;
  public static Painter mediumPainter;
  public static boolean needToBack;
  public static Painter largePainter;
  public static float touchX;
  public static float touchY;
  public static Painter buttonPainter;
  /**
   * Groups digits with commas, for example 1234567 becomes "1,234,567".
   */
  public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
  public static Sprite selectedSprite = null;
  public static Sprite contentSprite = null;
  public static Painter hintPainter = null;
  public static Painter headerPainter = null;
  public static Painter statusPainter = null;
  public static Painter captionPainter = null;
  public static Bitmap cachedBitmap = null;
  /**
   * Snapshot of the player's appearance taken by case 5, so that case 507 can roll back unsaved
   * edits.
   */
  public static final BackgroundState buttonManager = new BackgroundState();
  /**
   * Static, so the recycle hint appears once per process, whichever of the arsenal or store
   * toggles shows it first.
   */
  public static boolean showRecycleHint = true;
  public static float scrollOffset = 0.0F;
  public static int pendingFlags = 0;
  public static int hideTimer = 0;
  /**
   * Id of the last shop button that completed a purchase. Repeated buys on the same button skip
   * resetSelection.
   */
  public static int lastCode = 0;
  public static long lastSearchTime = 0L;
  public static long lastUpdateTime = 0L;
  public static final ArrayList labelList = new ArrayList<>();
  public static final ArrayList eventEntries = new ArrayList<>();
  public static final ArrayList animationSlots = new ArrayList<>();
  public static final ArrayList activeItems = new ArrayList<>();
  public static final ArrayList pendingItems = new ArrayList<>();
  public static final ArrayList activeItems2 = new ArrayList<>();

  // Handles the action bound to a touched control; returns 0 when the action is ignored.
  public static int dispatchAction(int id) {
    // While a tutorial runs, only the highlighted control, id 72 and the dialog results 500–999
    // get through. Every other id is ignored.
    if (GameFlow.isTutorialActive()
        && id != GameFlow.getHighlight()
        && id != 72
        && (id < 500 || id >= 1000))
    {
      return 0;
    }

    // Ids 101–121 select symbols 1–21. This matches randomInRange(1, 21) in case 11 and the symbol
    // + 100 passed back to syncShadowSprite.
    if (id > 100 && id <= 121) {
      syncShadowSprite(id);
      GameEngine.current.player.symbol = id - 100;
      updateCapacityButtons();
      return 1;
    }

    // Ids 1101–1135 give colour 1–35. levelIndex picks which of the four colour fields receives it
    // and is set to 1–4 by cases 6, 7, 8 and 69. With any other levelIndex no field changes, but
    // the slots are still redrawn.
    if (id > 1100 && id < 1136) {
      switch (levelIndex) {
        case 1:
          GameEngine.current.player.color1 = id - 1100;
          break;
        case 2:
          GameEngine.current.player.color2 = id - 1100;
          break;
        case 3:
          GameEngine.current.player.color3 = id - 1100;
          break;
        case 4:
          GameEngine.current.player.color4 = id - 1100;
          break;
      }
      refreshColorSlot(levelIndex);
      refreshStyleSlots();
      updateCapacityButtons();
      return 1;
    }

    // Ids 1200–1399 select shape 0–199.
    if (id >= 1200 && id < 1400) {
      GameEngine.current.player.shape = id - 1200;
      drawShapeCard();
      updateCapacityButtons();
      return 1;
    }

    // Tapping another player's entry pans the camera only when the sprite sits above y = -0.29.
    // The own entry and lower sprites just record background2. The result is 1 in every case after
    // the busy check.
    if (id >= 4000 && id < 5000) {
      if (ServerProtocol.busy) return 0;
      Sprite s = findActorByType(id);
      if (s != null) {
        background2 = getAchievementAt(id);
        if (background2 != null) {
          if (background2.id != GameEngine.current.player.id) {
            Vec3 pos = s.position;
            if (pos.y > -0.29F) {
              // Offsets the camera left of the sprite and slightly above it.
              panCamera(pos.x - 0.15F, pos.y + 0.02F);
              return 1;
            }
          }
        }
      }
      return 1;
    } else if (id >= 6000 && id < 6500) {
      // All list actions from here to 8500 are ignored while the sprite of type -7 is touched.
      if (isTouched(findActorByType(-7))) return 0;
      int slotIndex = id - 6000;
      // Guards against a stale button whose slot no longer exists after an earlier removal.
      if (slotIndex >= animationSlots.size()) return 0;
      Effect p = (Effect) animationSlots.get(slotIndex);
      // Rejects the move when it would exceed battle capacity. For example, capacity 20, 15 used
      // and an item of size 6 gives 21 > 20, so it is refused. A move that exactly fills capacity
      // is allowed.
      if (GameEngine.current.battleCapacity < GameEngine.totalScore(GameEngine.battleList) + p.item.size) {
        addOrUpdateLabel(5, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_bt), -43691);
        return 0;
      }
      // Reads p.item before processEffectHit changes the slot lists.
      addQueueItem(p.item);
      processEffectHit(slotIndex, 1, GameEngine.spareList, animationSlots);
      refreshCapacityLabel(1);
      // The tutorial only moves on once the battle total passes 9 after the highlighted move. Bit
      // 0x10 of progressFlags is then set and saved, so the step persists.
      if (GameFlow.getHighlight() == id
          && GameEngine.totalScore(GameEngine.battleList) > 9) {
        GameFlow.startTutorial(7);
        GameFlow.advanceTutorial();
        ProfileData profile = GameEngine.current;
        profile.progressFlags |= 0x10;
        profile.saveProfile();
      }
      return 1;
    } else if (id >= 6500 && id < 7000) {
      if (isTouched(findActorByType(-7))) return 0;
      int slotIndex = id - 6500;
      if (slotIndex >= animationSlots.size()) return 0;
      Effect coinEffect = (Effect) animationSlots.get(slotIndex);
      GameEngine.current.coins += (long) (coinEffect.item.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(slotIndex, 1, GameEngine.spareList, animationSlots);
      refreshCapacityLabel(1);
      recordChange(coinEffect.item, 1, 1);
      return 1;
    } else if (id >= 7000 && id < 7500) {
      // Ignored while gameState is 5.
      if (Textures.gameState == 5) return 0;
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int slotIndex = id - 7000;
      // Resets the button sprite before the bounds check, so a stale index still clears its
      // pressed look.
      resetSpriteAt(id);
      if (slotIndex >= activeItems.size()) {
        return 0;
      }
      Effect fx = (Effect) activeItems.get(slotIndex);
      applyEffectDamage(fx, false, 1);
      addItemCount(fx.item, 1);
      refreshCapacityLabel(1);
      return 1;
    } else if (id >= 7500 && id < 8000) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int idx = id - 7500;
      if (idx >= pendingItems.size()) {
        return 0;
      }
      Effect target = (Effect) pendingItems.get(idx);
      if ((target.item.flags & 0x3) == 0x3) {
        target.item.flags = target.item.flags & 0xFD;
      } else if ((target.item.flags & 0x1) > 0) {
        target.item.flags = (target.item.flags & 0xFC | 0x2);
      } else {
        target.item.flags = (target.item.flags & 0xFC | 0x3);
      }
      // The status sprite and the recorded change both follow the new low two bits.
      target.sprite.renderer = getStatusLabel(target.item.flags);
      recordChange(target.item, 4, target.item.flags & 0x3);
      return 1;
    } else if (id >= 8000 && id < 8500) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int itemIdx = id - 8000;
      if (itemIdx >= pendingItems.size()) {
        return 0;
      }
      Effect worker = (Effect) pendingItems.get(itemIdx);
      GameEngine.current.coins += (long) (worker.item.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(itemIdx, 2, GameEngine.debrisList, pendingItems);
      refreshCapacityLabel(3);
      recordChange(worker.item, 5, 1);
      return 1;
    } else if (id >= 8500 && id < 9000) {
      if (ServerProtocol.busy) {
        return 0;
      }
      int idx = id - 8500;
      Sprite frontPage = findActorByType(46);
      boolean onFrontPage;
      ArrayList source;
      // Whether the sprite of type 46 exists decides both the source list and the channel passed
      // to reportPurchase: 2 when present, 1 when absent.
      if (frontPage != null) {
        onFrontPage = true;
        source = GameEngine.decalList;
      } else {
        onFrontPage = false;
        source = GameEngine.flashList;
      }
      // activeItems2 is assumed index-aligned with the chosen source list. Only activeItems2 is
      // bounds-checked.
      if (idx >= activeItems2.size()) {
        return 0;
      }
      Effect e2 = (Effect) activeItems2.get(idx);
      // Too few coins opens an error dialog whose second button leads to 506, and the tap still
      // counts as handled.
      if (GameEngine.current.coins < e2.item.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      // Uses the same rule as the battle check: used plus size must not exceed arsenalCapacity,
      // and equality passes.
      if (GameEngine.totalScore(GameEngine.spareList) + e2.item.size > GameEngine.current.arsenalCapacity) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.coins -= (long) e2.item.price;
      refreshMineLabels(false, true);
      // A fresh item with count 1 is added, so one tap buys one unit. The source entry is read
      // before processEffectHit changes the lists.
      GameItem blank = new GameItem();
      blank.copyFrom((GameItem) source.get(idx));
      blank.count = 1;
      GameEngine.spareList.add(blank);
      processEffectHit(idx, 3, source, activeItems2);
      setProgressOffset(true, 0.0F, -0.33F);
      reportPurchase(e2.item.name, e2.item.flags, onFrontPage ? 2 : 1);
      return 1;
    } else if (id >= 9000 && id < 9100) {
      if (ServerProtocol.busy) return 0;
      int idx = id - 9000;
      resetSpriteAt(id);
      if (idx >= GameEngine.cachedItems.size()) return 0;
      GameItem item = new GameItem();
      ItemRow row = (ItemRow) GameEngine.cachedItems.get(idx);
      if (GameEngine.current.coins < row.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      if (GameEngine.totalScore(GameEngine.spareList) + row.size > GameEngine.current.arsenalCapacity) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.coins -= (long) row.price;
      refreshMineLabels(false, true);
      // Clears the class filter so the bought item is visible in the arsenal list.
      classLevel = 0;
      row.fillItem(item);
      addItemCount(item, 1);
      Sprite s2 = findActorByType(id);
      // Only switching to a different shop button resets the selection. Repeated taps on one
      // button keep it.
      if (lastCode != id) {
        resetSelection();
      }
      if (s2 != null) {
        setProgressOffset(true, s2.position.x, s2.position.y - 0.1F);
      }
      recordChange(item, 9, 1);
      // The highlighted purchase advances the tutorial only once the spare total exceeds 9.
      if (GameFlow.getHighlight() == id) {
        if (GameEngine.totalScore(GameEngine.spareList) > 9) {
          releaseActive(false);
          GameFlow.startTutorial(4);
          GameFlow.advanceTutorial();
        }
      }
      lastCode = id;
      return 1;
    } else if (id >= 9100 && id < 9200) {
      if (ServerProtocol.busy) return 0;
      int idx = id - 9100;
      resetSpriteAt(id);
      if (idx >= GameEngine.cachedItems.size()) return 0;
      GameItem item = new GameItem();
      ItemRow row = (ItemRow) GameEngine.cachedItems.get(idx);
      if (GameEngine.current.coins < row.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      if (GameEngine.totalScore(GameEngine.debrisList) + row.size > GameEngine.current.storeCapacity) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_store), -3407872);
        return 1;
      }
      GameEngine.current.coins -= (long) row.price;
      refreshMineLabels(false, true);
      row.fillItem(item);
      GameEngine.debrisList.add(item);
      Sprite s2 = findActorByType(id);
      if (lastCode != id) {
        resetSelection();
      }
      if (s2 != null) {
        setProgressOffset(false, s2.position.x, s2.position.y - 0.1F);
      }
      recordChange(item, 10, 1);
      lastCode = id;
      return 1;
    } else if (id >= 9200 && id < 9300) {
      if (ServerProtocol.busy) return 0;
      resetSpriteAt(id);
      selectedIndex = id - 9200;
      if (selectedIndex >= GameEngine.cachedItems.size()) return 0;
      int price = ((ItemRow) GameEngine.cachedItems.get(selectedIndex)).price;
      if (GameEngine.current.gems < price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_gems);
        closeDialogs();
        showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      String caption = Engine.activity.getString(R.string.confirm);
      String message = Engine.activity.getString(R.string.buy_now_alert);
      closeDialogs();
      // The price is passed to the dialog for display. Cancel maps to 501, which does nothing.
      showConfirmationDialog(caption, message, 1.0F, 90, price, actionButton, 510, cancelButton, 501, null, 0);
      return 1;
    } else if (id >= 9300 && id < 9400) {
      if (ServerProtocol.busy) {
        return 0;
      }
      if (isTouched(findActorByType(50))) {
        return 0;
      }
      selectedIndex = id - 9300;
      if (selectedIndex < GameEngine.cachedItems.size()) {
        resetScene(128);
        buildMenu(128);
        return 1;
      }
      return 0;
    } else if (id == 1060) {
      ServerProtocol.requestWithCooldown(40);
      showScreen(18);
      return 1;
    }

    switch (id) {
      case 48:
      case 1061:
        if (ServerProtocol.busy) {
          return 0;
        }
        ServerProtocol.requestWithCooldown(17);
        showScreen(17);
        return 1;
      case 1:
        if (ServerProtocol.busy) return 0;
        // Stamps the request time before the search request is sent.
        lastSearchTime = ServerProtocol.currentClock();
        ServerProtocol.requestWithCooldown(11);
        return 1;
      case 2:
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(12);
        return 1;
      case 3:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        showScreen(1);
        return 1;
      case 4:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        showScreen(2);
        return 1;
      case 5: {
        if (ServerProtocol.busy) return 0;
        BackgroundState state = GameEngine.current.player;
        // Snapshot for case 507 before the appearance editor opens.
        buttonManager.copyFrom(state, false);
        buildMenu(2);
        return 1;
      }
      case 6:
        resetSpriteAt(id);
        levelIndex = 1;
        showScreen(3);
        return 1;
      case 7:
        resetSpriteAt(id);
        levelIndex = 2;
        showScreen(3);
        return 1;
      case 8:
        resetSpriteAt(id);
        levelIndex = 3;
        showScreen(3);
        return 1;
      case 9: {
        resetSpriteAt(id);
        if (ServerProtocol.idList.isEmpty()) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.no_symbol);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, actionButton, 501, null, 0, null, 0);
          return 1;
        }
        // Only layoutModes 1–3 open a screen. Any other value returns 1 with no change.
        switch (layoutMode) {
          case 1:
            showScreen(4);
            break;
          case 2:
            showScreen(5);
            break;
          case 3:
            showScreen(37);
            break;
        }
        return 1;
      }
      case 10:
        if (isStateChanged()) return 1;
        buildMenu(1);
        return 1;
      case 11:
        resetSpriteAt(id);
        GameEngine.current.player.color1 = pickRandomId();
        GameEngine.current.player.color2 = pickRandomId();
        GameEngine.current.player.color3 = pickRandomId();
        GameEngine.current.player.color4 = pickRandomId();
        GameEngine.current.player.symbol = GameEngine.randomInRange(1, 21);
        refreshColorSlot(1);
        refreshColorSlot(2);
        refreshColorSlot(3);
        refreshColorSlot(4);
        refreshStyleSlots();
        updateCapacityButtons();
        syncShadowSprite(GameEngine.current.player.symbol + 100);
        return 1;
      case 12: {
        if (!isStateChanged()) {
          buildMenu(1);
          return 1;
        }
        if (GameEngine.current.flagChanges == 0) {
          String caption = Engine.activity.getString(R.string.confirm);
          String message = Engine.activity.getString(R.string.confirm_apply_first_flag_change);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 509, null, 0);
          return 1;
        }
        // Reached only with a pending change and a non-zero change count. With a positive count
        // the cost is flagChangePrice; the first change (count 0) was confirmed above for free.
        if (((isStateChanged() && GameEngine.current.flagChanges > 0) ? GameFlow.flagChangePrice : 0) > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        String caption = Engine.activity.getString(R.string.confirm);
        String message = Engine.activity.getString(R.string.confirm_apply_flag_change);
        closeDialogs();
        showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 509, null, 0);
        return 1;
      }
      case 13:
        if (ServerProtocol.busy) return 0;
        // Case 1038 uses this value to scroll the content back to the same place.
        cameraOffsetY = 0.1F;
        buildMenu(4);
        return 1;
      case 14:
        if (ServerProtocol.busy) return 0;
        needToBack = false;
        // Same class value as cases 58 and 62. needToBack tells those paths apart.
        classLevel = 248;
        buildMenu(8);
        return 1;
      case 15:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 1;
        ServerProtocol.level = GameEngine.current.player.powerLevel;
        showScreen(6);
        return 1;
      case 16: {
        if (ServerProtocol.busy) return 0;
        Sprite s = findActorByType(16);
        if (s == null) return 0;
        // Bit 0x10 marks the switch from state 1 and bit 0x20 the switch from state 2. A sprite
        // already carrying either bit matches neither branch, so a second tap before it settles is
        // absorbed.
        if (s.state == 1) {
          s.state |= 0x10;
          setArsenalMode(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            // Both recycle messages are shown at most once per process.
            addOrUpdateLabel(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            addOrUpdateLabel(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.state == 2) {
          s.state |= 0x20;
          setArsenalMode(1);
          return 1;
        }
        return 1;
      }
      case 17:
        // Case 1006 applies this value only if it has changed and is non-zero.
        pendingClassLevel = classLevel;
        showScreen(7);
        return 1;
      case 18:
      case 50:
      case 73:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetScene(1);
        buildMenu(1);
        return 1;
      case 19:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 2;
        ServerProtocol.level = GameEngine.current.player.shieldLevel;
        showScreen(8);
        return 1;
      case 20: {
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        if ((GameEngine.current.flags & 8) == 0) {
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              Texts.buildWithResource(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        ServerProtocol.requestWithCooldown(19);
        showScreen(10);
        return 1;
      }
      case 21:
        if (ServerProtocol.busy) return 0;
        if (GameEngine.current.player.level >= 3) {
          buildMenu(16);
          return 1;
        }
        return 0;
      case 22:
        buildMenu(1);
        return 1;
      case 23:
        resetSpriteAt(id);
        showScreen(9);
        return 1;
      case 24:
        if (background2 == null) return 0;
        showScreen(35);
        buildAchievementButtons(background2, -1, -1, false);
        return 1;
      case 25: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        String message;
        // The upper bits of status pick the message. A value of 2 gets the request wording, and
        // case 520 reads the same field to choose the request type.
        if (background2.status >> 4 == 2) {
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.confirm_follow_request, builder, " ");
          message = builder.append(background2.name).toString();
        } else {
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.confirm_follow, builder, " ");
          message = builder.append(background2.name).toString();
        }
        closeDialogs();
        // The sign of the price follows bit 0x8 of featureFlags, the same bit that 520 and 521 use
        // to charge gems instead of coins: positive when the bit is set, negative when it is
        // clear.
        showConfirmationDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.followPrice : -GameFlow.followPrice, highlightButton, 501, actionButton, 520, null, 0);
        return 1;
      }
      case 26: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        Texts.appendResource(Engine.activity, R.string.confirm_friend_request, builder, " ");
        String message = builder.append(background2.name).toString();
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.friendPrice : -GameFlow.friendPrice, highlightButton, 501, actionButton, 521, null, 0);
        return 1;
      }
      case 27: {
        resetSpriteAt(id);
        if ((GameEngine.current.flags & 8) == 0) {
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              Texts.buildWithResource(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        GameActivity activity = Engine.activity;
        StringBuilder builder = new StringBuilder();
        Texts.appendResource(Engine.activity, R.string.enter_name, builder, " ");
        activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
            Texts.buildWithResource(Engine.activity, R.string.enter_name_alert2, builder), 20, true);
        return 1;
      }
      case 28:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(23);
        showScreen(12);
        return 1;
      case 29: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        Texts.appendResource(Engine.activity, R.string.confirm_remove, builder, " ");
        String message = builder.append(background2.name).toString();
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 524, null, 0);
        return 1;
      }
      case 30:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(25);
        showScreen(13);
        return 1;
      case 31:
        if (ServerProtocol.busy) return 0;
        if (background2 == null) {
          return 0;
        }
        ServerProtocol.upgradeType = 2;
        ServerProtocol.currentType = background2.id;
        ServerProtocol.requestWithCooldown(27);
        return 1;
      case 32:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(24);
        showScreen(14);
        return 1;
      case 33:
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        ServerProtocol.upgradeType = 1;
        ServerProtocol.currentType = background2.id;
        ServerProtocol.requestWithCooldown(27);
        return 1;
      case 34: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        Texts.appendResource(Engine.activity, R.string.confirm_remove_request, builder, " ");
        String message = builder.append(background2.name).toString();
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 524, null, 0);
        return 1;
      }
      case 35:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(23);
        showScreen(16);
        return 1;
      case 36:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(24);
        showScreen(15);
        return 1;
      case 37:
        resetSpriteAt(id);
        showScreen(21);
        return 1;
      case 38:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(5);
        return 1;
      case 39:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 3;
        ServerProtocol.level = GameEngine.current.baseLevel;
        showScreen(22);
        return 1;
      case 40: {
        Sprite s = findActorByType(40);
        if (s != null) {
          if (s.state == 1) {
            s.state |= 0x10;
            recordChange(null, 6, 1);
            return 1;
          }
          if (s.state == 2) {
            s.state |= 0x20;
            recordChange(null, 6, 2);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 41:
      case 42: {
        Sprite s = findActorByType(id == 41 ? -20 : -21);
        if (s != null) {
          // Steps the low nibble within 1–5. A tap right of the sprite centre increments and a tap
          // left decrements. At an end, or exactly on the centre, nothing changes but the tap
          // still counts as handled.
          if (touchX > s.position.x && (s.state & 0xF) < 5) {
            s.state |= 32;
            // Id 41 reports kind 8 and id 42 reports kind 7, with the target value rather than the
            // current one.
            recordChange(null, id == 41 ? 8 : 7, (s.state & 0xF) + 1);
            return 1;
          }
          if (touchX < s.position.x && (s.state & 0xF) > 1) {
            s.state |= 16;
            recordChange(null, id == 41 ? 8 : 7, (s.state & 0xF) - 1);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 43: {
        Sprite s = findActorByType(43);
        if (s == null) return 0;
        if (s.state == 1) {
          s.state |= 0x10;
          setStoreMode(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            addOrUpdateLabel(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            addOrUpdateLabel(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.state == 2) {
          s.state |= 0x20;
          setStoreMode(1);
          return 1;
        }
        return 1;
      }
      case 44:
        if (ServerProtocol.busy) return 0;
        if (ServerProtocol.rewardList.isEmpty() && ServerProtocol.shopList.isEmpty()) {
          return 0;
        }
        resetScene(64);
        ServerProtocol.resetHealTime();
        buildMenu(64);
        return 1;
      case 45:
        if (ServerProtocol.busy) return 0;
        // With events already listed, only the scene is reset and the menu is not rebuilt.
        if (!eventEntries.isEmpty()) {
          resetScene(8);
          return 1;
        }
        populateList(activeItems2);
        buildMenu(8);
        return 1;
      case 46:
        if (ServerProtocol.busy) return 0;
        // Each of 46 and 47 replaces the button with the other one, so repeated taps alternate
        // between friends and followings.
        addButton(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 47, buildTextTexture(null, buttonPainter, Engine.activity.getString(R.string.friends), 40, 1), true, false);
        syncOnlineList();
        addOrUpdateLabel(11, 2.0F, Engine.activity.getString(R.string.followings_store), -16724992);
        return 1;
      case 47:
        if (ServerProtocol.busy) return 0;
        addButton(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 46, buildTextTexture(null, buttonPainter, Engine.activity.getString(R.string.followings), 40, 1), true, false);
        syncOnlineList();
        addOrUpdateLabel(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
        return 1;
      case 49:
        if (ServerProtocol.busy) return 0;
        // Starting needs at least one battle unit. The request is 31 when online and 1 when
        // offline.
        if (GameEngine.battleList.isEmpty()) return 0;
        GameFlow.resetTutorial();
        resetScene(0);
        pendingFlags = 0;
        if (!ServerProtocol.busy) {
          if (GameEngine.current.online) {
            ServerProtocol.requestWithCooldown(31);
            return 1;
          }
          ServerProtocol.requestWithCooldown(1);
          return 1;
        }
        return 1;
      case 51:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetScene(4);
        buildMenu(4);
        return 1;
      case 52:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        // Cases 52–55 read selectedIndex as set by the 9200 or 9300 range. Levels 1–4 map to
        // screens 25–28.
        ServerProtocol.upgradeType = NumberText.categoryOf(((ItemRow) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 1;
        showScreen(25);
        if (GameFlow.getHighlight() == 52) {
          GameFlow.startTutorial(11);
          GameFlow.advanceTutorial();
        }
        return 1;
      case 53:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = NumberText.categoryOf(((ItemRow) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 2;
        showScreen(26);
        if (GameFlow.getHighlight() == 53) {
          GameFlow.startTutorial(13);
          GameFlow.advanceTutorial();
        }
        return 1;
      case 54:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = NumberText.categoryOf(((ItemRow) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 3;
        showScreen(27);
        return 1;
      case 55:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = NumberText.categoryOf(((ItemRow) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 4;
        showScreen(28);
        return 1;
      case 56:
      case 65:
        showScreen(30);
        return 1;
      case 57:
      case 63:
        showScreen(29);
        return 1;
      case 58:
      case 62:
        if (ServerProtocol.busy) {
          return 0;
        }
        if ((GameEngine.current.flags & 8) == 0) {
          resetSpriteAt(id);
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              Texts.buildWithResource(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        if (GameEngine.currentEvent() != null) {
          needToBack = true;
          classLevel = 248;
          buildMenu(8);
          return 1;
        }
        return 0;
      case 59:
        if (allAccepted() && !GameEngine.battleList.isEmpty()) {
          resetScene(256);
          buildMenu(256);
          return 1;
        }
        return 0;
      case 60:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(37);
        return 1;
      case 61:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetSpriteAt(id);
        ServerProtocol.requestWithCooldown(39);
        showScreen(19);
        return 1;
      case 64:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        return 1;
      case 66:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 4;
        ServerProtocol.level = GameEngine.current.player.speedLevel;
        if (GameEngine.current.player.speedLevel == GameFlow.maxLevel) {
          showScreen(33);
          return 1;
        }
        showScreen(32);
        return 1;
      case 67: {
        resetSpriteAt(id);
        showScreen(34);
        ProfileData profile = GameEngine.current;
        buildAchievementButtons(profile.player, profile.rank, profile.score, true);
        return 1;
      }
      case 68:
        resetSpriteAt(id);
        showScreen(36);
        return 1;
      case 69:
        resetSpriteAt(id);
        levelIndex = 4;
        showScreen(3);
        return 1;
      case 70:
        resetSpriteAt(id);
        showScreen(38);
        return 1;
      case 71:
        if (ServerProtocol.busy) return 0;
        buildMenu(512);
        return 1;
      case 72:
      case 512: {
        GameActivity activity = Engine.activity;
        // The last argument is true only for id 72, the one id that passes the tutorial gate.
        activity.showInputDialog(1, EventType.EVENT_LOAD_BY_UID, activity.getString(R.string.enter_uid), 15, id == 72);
        return 1;
      }
      case 74: {
        resetSpriteAt(id);
        if (!activeItems.isEmpty()) {
          String caption = Engine.activity.getString(R.string.caution);
          String message = Engine.activity.getString(R.string.empty_bu);
          closeDialogs();
          showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 527, null, 0);
          return 1;
        }
        return 1;
      }
      case 80:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem200");
        return 1;
      case 81:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem480");
        return 1;
      case 82:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem1000");
        return 1;
      case 83:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem2600");
        return 1;
      case 84:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem5600");
        return 1;
      case 85:
      case 86: {
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        int gems = GameEngine.current.gems;
        // Id 85 needs at least 200 gems and id 86 needs at least 1000. For example, 500 gems
        // allows 85 but not 86.
        if (gems >= 200 && (gems >= 1000 || id != 86)) {
          ServerProtocol.upgradeType = id == 85 ? 1 : 2;
          ServerProtocol.requestWithCooldown(7);
          return 1;
        }
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_gems_2);
        closeDialogs();
        showConfirmationDialog(caption, message, 0.95F, 90, 0, actionButton, 501, null, 0, null, 0);
        return 0;
      }
      case 500:
        Engine.activity.finish();
        return 1;
      case 501:
        return 1;
      case 502:
        if (GameEngine.current.online) {
          ServerProtocol.requestWithCooldown(2);
          return 1;
        }
        return 1;
      case 503:
        if (ServerProtocol.busy) {
          return 0;
        }
        // Repeats whatever request was sent last.
        ServerProtocol.requestWithCooldown(ServerProtocol.lastRequestType);
        return 1;
      case 504:
        GameEngine.resetGame();
        Textures.gameState = 2;
        ServerProtocol.requestWithCooldown(2);
        // Alone among the dispatcher results, this returns 2. The game is reset and gameState set
        // to 2 before the request goes out.
        return 2;
      case 505:
        // Clears the profile before resetting the game, unlike 504.
        GameEngine.current.clear();
        GameEngine.resetGame();
        Textures.gameState = 2;
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 506:
        resetScene(512);
        removeFlagged(pendingFlags);
        buildMenu(512);
        return 1;
      case 507:
        // Rolls the appearance back to the snapshot taken in case 5.
        GameEngine.current.player.copyFrom(buttonManager, false);
        buildMenu(1);
        return 1;
      case 508: {
        Renderer adapter = highlightButton;
        boolean bl = Textures.ready;
        float[] color = adapter.lightColor;
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
        return 1;
      }
      case 509:
        ServerProtocol.requestWithCooldown(14);
        return 1;
      case 510:
        // Recomputes the category from selectedIndex at confirmation time, so that index must not
        // change while the dialog is open.
        ServerProtocol.upgradeType = NumberText.categoryOf(((ItemRow) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.requestWithCooldown(35);
        return 1;
      case 511:
        removeFlagged(256);
        buildMenu(1);
        return 1;
      case 513:
        openUrl("https://www.studio.example/mpa3_agreement.html", true);
        return 1;
      case 514:
        sendFeedbackEmail();
        return 1;
      case 515:
        removeFlagged(8192);
        resetPage();
        return 1;
      case 517:
        removeFlagged(8192);
        hideTimer = 1000;
        return 1;
      case 518: {
        ProfileData profile = GameEngine.current;
        openUrl("myket://download/com.example.game", false);
        Engine.activity.finish();
        return 1;
      }
      case 519:
        if (GameEngine.current.online) {
          ServerProtocol.requestWithCooldown(2);
          return 1;
        }
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 520:
      case 521: {
        if (background2 == null) {
          return 0;
        }
        ServerProtocol.currentType = background2.id;
        int price;
        if (id == 521) {
          ServerProtocol.upgradeType = 3;
          price = GameFlow.friendPrice;
        } else {
          // An upper-bits status of 1 sends follow type 1. Every other value, including 2 for
          // request-only profiles, sends type 2.
          if (background2.status >> 4 == 1) {
            ServerProtocol.upgradeType = 1;
          } else {
            ServerProtocol.upgradeType = 2;
          }
          price = GameFlow.followPrice;
        }
        // Bit 0x8 of featureFlags switches the cost from coins to gems. Only the gem shortfall
        // returns 0.
        if ((GameFlow.featureFlags & 0x8) > 0) {
          if (GameEngine.current.gems < price) {
            String caption = Engine.activity.getString(R.string.error);
            String message = Engine.activity.getString(R.string.not_enough_gems);
            closeDialogs();
            showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
            return 0;
          }
        } else if (GameEngine.current.coins < price) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_coins);
          closeDialogs();
          showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 1;
        }
        ServerProtocol.requestWithCooldown(21);
        return 1;
      }
      case 524:
        ServerProtocol.currentType = background2.id;
        ServerProtocol.requestWithCooldown(26);
        return 1;
      case 525:
        flushUnmatched();
        return 1;
      case 526:
        if (ServerProtocol.tryStorePending("resign", 0.0F, 0.0F, 0L)) {
          return 1;
        }
        return 0;
      case 527:
        clearBattleUnits();
        return 1;
      case 528:
        openUrl(assetLoader.url, true);
        // Cleared after use so the notice link opens only once.
        assetLoader = null;
        return 1;
      case 1000:
        releaseItems();
        return 1;
      case 1001: {
        if (ServerProtocol.busy) {
          return 0;
        }
        // The cost grows with the next upgrade level: squareWithOffset(level + 1) × upgradePrice,
        // compared against gems.
        if (GameEngine.squareWithOffset(GameEngine.current.upgradeLevel + 1) * GameFlow.upgradePrice > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        ServerProtocol.requestWithCooldown(13);
        return 1;
      }
      case 1002:
        GameFlow.launchLevelPurchase();
        return 1;
      case 1003:
        showScreen(5);
        return 1;
      case 1004:
        showScreen(4);
        return 1;
      case 1005:
      case 1007:
      case 1025: {
        if (ServerProtocol.busy) return 0;
        // ServerProtocol.positionZ holds the quoted cost checked against gems. Ids 1005, 1007 and
        // 1025 map to types 1, 2 and 3.
        if (ServerProtocol.positionZ > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        if (id == 1005) {
          ServerProtocol.upgradeType = 1;
        } else if (id == 1007) {
          ServerProtocol.upgradeType = 2;
        } else if (id == 1025) {
          ServerProtocol.upgradeType = 3;
        }
        ServerProtocol.requestWithCooldown(15);
        return 1;
      }
      case 1006: {
        // Applies the class chosen on screen 7 only if it has changed. 0 means nothing was chosen.
        if (classLevel != pendingClassLevel && pendingClassLevel != 0) {
          classLevel = pendingClassLevel;
          Sprite s = findActorByType(17);
          if (s == null) {
            return 0;
          }
          clearLabel(s);
          Renderer label = s.renderer;
          StringBuilder builder = new StringBuilder();
          Texts.appendResource(Engine.activity, R.string.class_, builder, " : ");
          setTextTexture(label, builder.append(NumberText.classText(classLevel)).toString(), 512, 128, -1466559, 50, Paint.Align.RIGHT);
          refreshArsenalList();
          return 1;
        }
        return 1;
      }
      case 1008:
        ServerProtocol.requestWithCooldown(19);
        showScreen(11);
        return 1;
      case 1009:
        ServerProtocol.requestWithCooldown(19);
        showScreen(10);
        return 1;
      case 1010:
        toggleFlag(1010, 16);
        return 1;
      case 1011:
        toggleFlag(1011, 128);
        return 1;
      case 1012:
        toggleFlag(1012, 32);
        return 1;
      case 1013:
        toggleFlag(1013, 64);
        return 1;
      case 1014:
        toggleFlag(1014, 8);
        return 1;
      case 1020:
        // Sends a request only when the edited value differs from the saved status.
        if (currentSlotValue != GameEngine.current.player.status) {
          ServerProtocol.currentType = currentSlotValue;
          ServerProtocol.requestWithCooldown(20);
          return 1;
        }
        return 1;
      case 1021: {
        // currentSlotValue is packed, with the upper part in bits 4 and up and the lower part in
        // the low nibble; for example 0x21 has upper 2 and lower 1. Id 1021 is refused once the
        // upper part exceeds 2, and 1022 once it falls below 2.
        if (currentSlotValue >> 4 > 2) {
          return 0;
        }
        resetSpriteAt(1021);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, false, true);
        Sprite s = findActorByType(-8);
        if (s != null) {
          setItemTexture(s.renderer, currentSlotValue, false);
          return 1;
        }
        return 1;
      }
      case 1022: {
        if (currentSlotValue >> 4 < 2) {
          return 0;
        }
        resetSpriteAt(1022);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, false, false);
        Sprite s = findActorByType(-8);
        if (s != null) {
          setItemTexture(s.renderer, currentSlotValue, false);
          return 1;
        }
        return 1;
      }
      case 1023: {
        // Id 1023 is refused when the low nibble is 3, and 1024 when it is 2.
        if ((currentSlotValue & 0xF) == 3) {
          return 0;
        }
        resetSpriteAt(1023);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, true, true);
        Sprite s = findActorByType(-9);
        if (s != null) {
          setItemTexture(s.renderer, currentSlotValue, true);
          return 1;
        }
        return 1;
      }
      case 1024: {
        if ((currentSlotValue & 0xF) == 2) {
          return 0;
        }
        resetSpriteAt(1024);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, true, false);
        Sprite s = findActorByType(-9);
        if (s != null) {
          setItemTexture(s.renderer, currentSlotValue, true);
          return 1;
        }
        return 1;
      }
      case 1026:
        // Each visit to the search screen starts from the first page.
        GameEngine.searchState.page = 0;
        showScreen(24);
        return 1;
      case 1027:
        GameEngine.reloadRanks();
        return 1;
      case 1028:
      case 1029:
      case 1030:
      case 1031: {
        if (ServerProtocol.busy) {
          return 0;
        }
        if (GameEngine.current.gems < ServerProtocol.positionZ) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          closeDialogs();
          showConfirmationDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 1;
        }
        // Only the highlighted button advances the tutorial, with 1028 leading to step 12 and 1029
        // to step 14. The request is sent either way.
        if (id == 1028 && GameFlow.getHighlight() == 1028) {
          GameFlow.startTutorial(12);
          GameFlow.advanceTutorial();
        } else if (id == 1029 && GameFlow.getHighlight() == 1029) {
          GameFlow.startTutorial(14);
          GameFlow.advanceTutorial();
        }
        ServerProtocol.requestWithCooldown(34);
        return 1;
      }
      case 1032:
        ServerProtocol.requestWithCooldown(39);
        showScreen(20);
        return 1;
      case 1033:
        ServerProtocol.requestWithCooldown(39);
        showScreen(19);
        return 1;
      case 1034: {
        if (ServerProtocol.busy) return 0;
        if (ServerProtocol.positionZ > GameEngine.current.coins) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_coins);
          closeDialogs();
          showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        ServerProtocol.requestWithCooldown(15);
        return 1;
      }
      case 1035: {
        String caption = Engine.activity.getString(R.string.caution);
        String message = Engine.activity.getString(R.string.confirm_resign);
        closeDialogs();
        showConfirmationDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 526, null, 0);
        return 1;
      }
      case 1036: {
        resetSpriteAt(1036);
        Sprite s = findActorByType(1036);
        if (s == null) {
          return 0;
        }
        // Turning sound on goes through loadSounds; turning it off only clears the flag.
        if (!GameFlow.soundEnabled) {
          GameFlow.loadSounds();
        } else {
          GameFlow.soundEnabled = false;
        }
        // Releases the old texture before the renderer is replaced, so it does not stay loaded.
        // The setting is saved only when online.
        TextureLoader.release(s.renderer.getFirst());
        s.renderer = createSoundToggle();
        ProfileData profile = GameEngine.current;
        if (profile.online) {
          profile.saveProfile();
          return 1;
        }
        return 1;
      }
      case 1037: {
        resetSpriteAt(1037);
        Sprite s = findActorByType(1037);
        if (s == null) {
          return 0;
        }
        if (GameFlow.musicEnabled) {
          GameFlow.stopMusic();
          GameFlow.musicEnabled = false;
        } else {
          GameFlow.musicEnabled = true;
        }
        TextureLoader.release(s.renderer.getFirst());
        s.renderer = getMusicIcon();
        ProfileData profile = GameEngine.current;
        if (profile.online) {
          profile.saveProfile();
          return 1;
        }
        return 1;
      }
      case 1038:
        showScreen(previousScreen);
        handleState(menuSelection);
        // Restores the previous screen and selection, then scrolls back by the distance from
        // contentSprite to cameraOffsetY. contentSprite must be set at this point.
        moveDraggables(0.0F, cameraOffsetY - contentSprite.position.y);
        return 1;
      case 1040:
      case 1041:
      case 1042:
      case 1043:
      case 1044:
      case 1045:
      case 1046:
      case 1047:
      case 1048:
      case 1049:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetSpriteAt(id);
        // Ids 1040–1049 map to types 1–10.
        ServerProtocol.upgradeType = id - 1039;
        ServerProtocol.requestWithCooldown(10);
        return 1;
      case 1050:
        showScreen(37);
        return 1;
      case 1051:
        openUrl("https://www.studio.example/mpa3_agreement.html", true);
        return 1;
      case 1052:
        sendFeedbackEmail();
        return 1;
      case 1053:
        shareApp();
        return 1;
      case 1054:
        showScreen(39);
        return 1;
      case 1055: {
        ProfileData profile = GameEngine.current;
        // Bit 2 of progressFlags is set and saved before opening, so it sticks even if the store
        // link fails. When the app link cannot be opened, the web link is tried instead.
        profile.progressFlags |= 2;
        profile.saveProfile();
        if (!openUrl("myket://comment?id=com.example.game", false)) {
          openUrl("http://myket.ir/app/com.example.game", true);
          return 1;
        }
        return 1;
      }
      case 1056: {
        GameActivity activity = Engine.activity;
        activity.showInputDialog(0, EventType.EVENT_ADD_GIFT, activity.getString(R.string.gift_code_comment), 10, true);
        return 1;
      }
      default:
        return 0;
    }
  }

}
