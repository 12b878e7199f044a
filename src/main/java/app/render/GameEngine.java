/*
 * Runs one match on the render side. startRound builds the side HUD bars, terrain layers, camp
 * markers and camera for a new round. startMatch copies the server snapshot into energy and
 * camp-health curves and takes the server's spawn, shot and keyframe lists. updateFrame then runs
 * each frame: it paces server requests, moves the free camera from touch input, and samples every
 * curve at elapsedSeconds. It also turns due list entries into units and projectiles, and ages the
 * effects before updateEntities animates the units. All state sits in static fields, and
 * updateFrame reads the lists startMatch assigns.
 */
package app.render;

import android.media.MediaPlayer;
import android.opengl.GLES20;

import app.graphics.ClipPlayback;
import app.graphics.Camera;
import app.graphics.Curve;
import app.graphics.Engine;
import app.graphics.EffectQuad;
import app.graphics.GameFlow;
import app.graphics.Mat4;
import app.graphics.ModelLoader;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Slot;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import app.graphics.SwitchMaps;
import app.graphics.Vec3;

import com.novinsheed.mpa3.R;

import java.util.ArrayList;

/**
 * Has only static members, so it is used only through the class and never needs an instance.
 */
public abstract class GameEngine
{
    /**
     * Profile of the local player. Comparing current.state.id with leftSide.id or rightSide.id
     * tells which on-screen side belongs to the local player, and in offline rounds current.state
     * is copied into leftSide.
     */
    public static ProfileData current;

    /**
     * kind decides how a round ends. In startMatch, values 10 to 14 stop the round, and 13 and 14
     * also post a resignation label. startRound zeroes kind, reload and scale only on a fresh
     * start, so a rejoin keeps them.
     */
    final public static UnitStats playerState = new UnitStats();
    /**
     * leftSide and rightSide are fixed match sides. Whether the screen is mirrored depends on
     * which of their ids matches the local profile, not on their names.
     */
    final public static BackgroundState leftSide = new BackgroundState();
    final public static BackgroundState rightSide = new BackgroundState();

    /**
     * Copy of ServerProtocol.mapInfo taken in startMatch. Its tick is the round's start clock,
     * roundEnd limits projectile motion, and hits and misses are the full camp health of the left
     * and right bars.
     */
    final public static PlayerStats battleSnapshot = new PlayerStats();
    /**
     * Keyed in seconds by startMatch from events of state 1 (energy) or state 2 (camp health),
     * split by whether the event's phase equals leftSide.id, and sampled at elapsedSeconds in
     * updateFrame.
     */
    final public static Curve leftEnergyCurve = new Curve( 1 );
    final public static Curve rightEnergyCurve = new Curve( 1 );
    final public static Curve leftCampCurve = new Curve( 2 );
    final public static Curve rightCampCurve = new Curve( 2 );

    /**
     * Slot handed to model loading. The static initializer starts it at index 0, and
     * setRenderTarget rewrites index, child, animated and withNormals before a load.
     */
    final public static Slot drawState;
    final public static Renderer[] textureSlots = new Renderer[ 1 ];
    final public static Mat4 scratchMatrix = new Mat4();

    /**
     * Seconds since battleSnapshot.tick, clamped at zero, and the single time base for every curve
     * sampled in updateFrame and updateEntities.
     */
    public static float elapsedSeconds;
    /**
     * Accumulates smoothedDelta while polling is allowed, and a request goes out each time it
     * passes GameFlow.requestInterval.
     */
    public static float tickTimer;
    /**
     * Unclamped energy sample of whichever side the local player owns, while the on-screen bar is
     * capped at maxEnergy.
     */
    public static float playerEnergy;
    /**
     * Last sampled camp health per side. updateFrame compares each new sample against these to
     * decide whether to redraw the bar and play the hit animation.
     */
    public static float leftCampHealth;
    public static float rightCampHealth;
    /**
     * running is true during a round. finished latches once running drops, so the end screen and
     * its sound are triggered only once.
     */
    public static boolean running;
    public static boolean finished;

    /**
     * These point to ServerProtocol's own lists, assigned in startMatch. updateFrame removes
     * entries as it consumes them, so the removals also happen in those lists.
     */
    public static ArrayList<AnimState> events;
    public static ArrayList<Unit> spawnList;
    public static ArrayList<SpawnConfig> scheduleList;
    public static ArrayList<SpriteInfo> triggerList;

    /**
     * Unit the local player is placing. While it is non-null, the free camera is off, startMatch
     * leaves it initialized, and isPlacementClear checks its position.
     */
    public static UnitView playerEntity = null;

    /**
     * currentEvent and nextEvent walk this list in index order, so they give meaningful answers
     * only when it is sorted by ascending startTime.
     */
    final public static ArrayList<Hud> stageEvents = new ArrayList<>();
    /**
     * Every live or dying unit view, looked up by entityId in findEntityById and pruned by
     * updateEntities once a unit's deathTimer passes 8 seconds.
     */
    final public static ArrayList<UnitView> entities = new ArrayList<>();
    /**
     * Projectiles in flight. A scheduled shot is matched to an existing one by shotId, and each is
     * removed once its timestamp is reached.
     */
    final public static ArrayList<Projectile> activeItems = new ArrayList<>();
    final public static ArrayList cachedItems = new ArrayList<>();
    final public static ArrayList arsenalList = new ArrayList<>();
    final public static ArrayList battleUnitList = new ArrayList<>();
    final public static ArrayList storeUnitList = new ArrayList<>();
    final public static ArrayList friendStoreList = new ArrayList<>();
    final public static ArrayList followingStoreList = new ArrayList<>();

    static
    {
        // Initial slot values, used until the first setRenderTarget call rewrites them to index 3.
        Slot slot = new Slot();
        slot.index = 0;
        slot.child = null;
        slot.animated = false;
        slot.withNormals = true;
        drawState = slot;
    }

    //----------------------------------------------------------------------------------------------
    public static void startRound( boolean offline, boolean rejoin )
    {
        // situationCode 1, together with running and a non-busy protocol, is what lets updateFrame
        // send its periodic requests.
        ServerProtocol.situationCode = 1;
        running = true;
        finished = false;

        // A zero kind is outside 10 to 14, so startMatch does not end a freshly started round
        // straight away.
        if( !rejoin )
        {
            playerState.kind = 0;
            playerState.reload = 0;
            playerState.scale = 0;
        }

        CardRenderer.bannerSprite.visible = false;
        CardRenderer.currentMenu = 0;

        // Each of the three reward groups still on screen gets fadeState 2 and the reference is
        // dropped. resetGame repeats the same three steps.
        if( CardRenderer.goldGroup != null )
        {
            CardRenderer.goldGroup.fadeState = 2;
            CardRenderer.goldGroup = null;
        }
        if( CardRenderer.gemGroup != null )
        {
            CardRenderer.gemGroup.fadeState = 2;
            CardRenderer.gemGroup = null;
        }
        if( CardRenderer.levelGroup != null )
        {
            CardRenderer.levelGroup.fadeState = 2;
            CardRenderer.levelGroup = null;
        }

        // Deferred card effects from the previous screen are discarded before the match HUD is
        // built.
        CardRenderer.clearDeferredEffects();

        // oppState and mySideState are only aliases of rightSide and leftSide, so writing through
        // them changes the shared side records.
        final BackgroundState oppState = rightSide;
        final BackgroundState mySideState = leftSide;
        int mapType;

        if( offline )
        {
            // Offline, leftSide takes the profile's state and rightSide gets fixed defaults: id 0,
            // zero scores, all five levels 1, and emblem 108. The map type is then 1.
            mySideState.copyFrom( current.state, true );

            oppState.id = 0;
            oppState.level = 0;
            oppState.count = 0;
            oppState.altScore = 0;
            oppState.score = 0;
            oppState.firstLevel = 1;
            oppState.secondLevel = 1;
            oppState.thirdLevel = 1;
            oppState.fourthLevel = 1;
            oppState.fifthLevel = 1;
            oppState.emblem = 108;
            mapType = 1;
        }
        else
        {
            // Online, the map type comes from the stage event active at the current server clock,
            // and type 1 is used when no event covers that time.
            Hud eventInfo = currentEvent();
            if( eventInfo != null )
                mapType = eventInfo.zone;
            else
                mapType = 1;
        }

        // Two panel sprites share barTexture and two fill sprites share barSelectedTexture. Only
        // indices 1 to 3 of each lightColor are set below, and index 0 stays as createSprite left
        // it.
        final Renderer myPanelTexture = GameRenderer.createSprite( GameRenderer.barTexture, GameRenderer.noLightShader );
        final Renderer oppPanelTexture = GameRenderer.createSprite( GameRenderer.barTexture, GameRenderer.noLightShader );
        final Renderer myBarTexture = GameRenderer.createSprite( GameRenderer.barSelectedTexture, GameRenderer.noLightShader );
        final Renderer oppBarTexture = GameRenderer.createSprite( GameRenderer.barSelectedTexture, GameRenderer.noLightShader );

        // Horizontal distance of each side's HUD group from the screen centre. Example: with
        // aspectRatio 1.7, (1.7 - 0.7) * 0.5 - 0.02 gives 0.48, so the groups sit at -0.48 and
        // +0.48.
        float scaleX = ((GameRenderer.aspectRatio - .7f) * .5f) - .020f;

        myPanelTexture.lightColor[1] = .95f;
        myPanelTexture.lightColor[2] = .83f;
        myPanelTexture.lightColor[3] = .04f;

        oppPanelTexture.lightColor[1] = .28f;
        oppPanelTexture.lightColor[2] = .27f;
        oppPanelTexture.lightColor[3] = .22f;

        myBarTexture.lightColor[1] = .1f;
        myBarTexture.lightColor[2] = .8f;
        myBarTexture.lightColor[3] = .1f;

        oppBarTexture.lightColor[1] = .8f;
        oppBarTexture.lightColor[2] = .1f;
        oppBarTexture.lightColor[3] = .1f;

        // Adds the pause button and clears the timer card reference before the side widgets are
        // built.
        CardRenderer.addAnimatedSprite( .1f, .1f, 0, .42f, 0, 32768, 68, GameRenderer.createSprite( TextureLoader.loadFromResource( R.raw.tex_pause, false ), GameRenderer.noLightShader ), true, false );
        CardRenderer.timerCard = null;

        final float negScaleX = -scaleX;
        // For each side there is an outline at ±(scaleX - 0.056), a bar and a fill created at x 0
        // with zero width, and a 0.70-wide panel at ±scaleX with no texture yet. setProgressOffset
        // and positionSide later size and place the bars and fills against those panels.
        CardRenderer.addSprite( 0.48999998f, 0.0139999995f, 0.055999998f + negScaleX, 0.39499998f, 0, 32768, 0, oppPanelTexture, false );
        Sprite leftBar = CardRenderer.addSprite( 0, .015f, 0, 0.39499998f, -1, 1081344, 0, myPanelTexture, false );
        Sprite leftFill = CardRenderer.addSprite( 0, .040f, 0, .4335f, -1, 32768, 0, myBarTexture, false );
        Sprite leftPanel = CardRenderer.addSprite( .70f, .175f, negScaleX, 0.39499998f, -2, 32768, 0, null, true );
        CardRenderer.addSprite( 0.48999998f, 0.0139999995f, scaleX - 0.055999998f, 0.39499998f, 0, 32768, 0, oppPanelTexture, false );
        Sprite rightBar = CardRenderer.addSprite( 0, .015f, 0, 0.39499998f, -1, 1081344, 0, myPanelTexture, false );
        Sprite rightFill = CardRenderer.addSprite( 0, .040f, 0, .4335f, -1, 32768, 0, oppBarTexture, false );
        Sprite rightPanel = CardRenderer.addSprite( .70f, .175f, scaleX, 0.39499998f, -2, 32768, 0, null, true );

        // When the local player's side equals rightSide.mode, the screen is mirrored. LeftSide's
        // bar and panel then go to the right-hand widgets. leftSideBar, leftSideFill and
        // leftSidePanel always carry leftSide's data, and rightSideBar, rightSideFill and rightSidePanel
        // always carry rightSide's. UpdateFrame relies on this pairing.
        if( current.state.id == oppState.id )
        {
            CardRenderer.leftSideBar = rightBar;
            CardRenderer.rightSideBar = leftBar;
            CardRenderer.leftSideFill = rightFill;
            CardRenderer.rightSideFill = leftFill;
            CardRenderer.leftSidePanel = rightPanel;

            // The boolean given to createPanelTexture is true for whichever panel sits on the left
            // of the screen, so it follows screen position rather than match side.
            rightPanel.shader = CardRenderer.createPanelTexture( mySideState, false );
            CardRenderer.rightSidePanel = leftPanel;
            leftPanel.shader = CardRenderer.createPanelTexture( oppState, true );
        }
        else
        {
            CardRenderer.leftSideBar = leftBar;
            CardRenderer.rightSideBar = rightBar;
            CardRenderer.leftSideFill = leftFill;
            CardRenderer.rightSideFill = rightFill;
            CardRenderer.leftSidePanel = leftPanel;

            leftPanel.shader = CardRenderer.createPanelTexture( mySideState, true );
            CardRenderer.rightSidePanel = rightPanel;
            rightPanel.shader = CardRenderer.createPanelTexture( oppState, false );
        }

        // Lays out the item sprites carrying the 32768 flag, the same flag the HUD sprites above
        // were created with.
        UiRenderer.spreadItems( 32768 );
        // mapInfo gives the camp levels (level for the left marker, score for the right), the full
        // camp health (hits, misses) and the field half length d used for marker and camera
        // placement.
        PlayerStats camp = ServerProtocol.mapInfo;
        int leftLevel = camp.level;
        int rightLevel = camp.score;
        float d = camp.fieldHalfLength;

        // The trail type is set before the terrain switch, so unknown map types still pass their
        // value on to GameFlow.
        GameFlow.trailType = mapType;

        // Defaults that each case below partly overrides. Example: map type 2 keeps bgA as land05
        // and bgC as land09 and only replaces bgB and bgD.
        int bgA = R.raw.tex_land05;
        int bgB = R.raw.tex_land02;
        int bgC = R.raw.tex_land09;
        int bgD = 0;
        boolean knownMap = true;

        switch( mapType )
        {
            case 1:
                bgD = R.raw.tex_land03;
                bgA = R.raw.tex_land09;
                bgC = R.raw.tex_land01;
                break;

            case 2:
                bgB = R.raw.tex_land09;
                bgD = R.raw.tex_land06;
                break;

            case 3:
                bgA = R.raw.tex_land08;
                bgB = R.raw.tex_land07;
                bgD = R.raw.tex_land04;
                bgC = R.raw.tex_land08;
                break;

            case 4:
                bgA = R.raw.tex_land11;
                bgC = R.raw.tex_land10;
                bgB = R.raw.tex_land12;
                bgD = R.raw.tex_land10;
                break;

            case 5:
                bgA = R.raw.tex_land14;
                bgC = R.raw.tex_land14;
                bgD = R.raw.tex_land13;
                bgB = R.raw.tex_land14;
                break;

            case 6:
                bgD = R.raw.tex_land02;
                bgB = R.raw.tex_land06;
                bgC = R.raw.tex_land06;
                break;

            case 7:
                bgA = R.raw.tex_land15;
                bgB = R.raw.tex_land15;
                bgD = R.raw.tex_land01;
                bgC = R.raw.tex_land01;
                break;

            default:
                // With knownMap false, none of the terrain, camp marker or line-width setup below
                // runs.
                knownMap = false;
                break;
        }

        // Unknown map types keep the previous terrain and camp setup
        if( knownMap )
        {
            // Slots 0 to 3 of landMaterial take bgC, bgB, bgD and bgA, in that order.
            GameFlow.landLayerA = TextureLoader.loadFromResource( bgC, false );
            GameFlow.landLayerB = TextureLoader.loadFromResource( bgB, false );
            GameFlow.landLayerC = TextureLoader.loadFromResource( bgD, false );
            GameFlow.landLayerD = TextureLoader.loadFromResource( bgA, false );

            // Each loaded layer replaces one slot of the terrain material, so a map change does
            // not need a new material object.
            GameFlow.landMaterial.replace( 0, GameFlow.landLayerA );
            GameFlow.landMaterial.replace( 1, GameFlow.landLayerB );
            GameFlow.landMaterial.replace( 2, GameFlow.landLayerC );
            GameFlow.landMaterial.replace( 3, GameFlow.landLayerD );

            // The left camp marker combines a 0.4 scale in tmpMatrix with a translation to z = -d
            // + 0.3 into leftMarkerNode. Example: with d 30 the marker sits at z -29.7.
            GameFlow.leftMarker.replace( 0, GameFlow.buildCampLayer( leftLevel, mySideState ) );
            Engine.tmpMatrix.setScale( .4f, .4f, .4f );
            Engine.viewMatrix.setTranslation( 0, 0, -d + 0.3f );
            Engine.tmpMatrix.multiply( Engine.viewMatrix, GameFlow.leftMarkerNode );
            // Clearing the collapsed flag and keying the idle clip lets updateFrame keep
            // retargeting the camp to idle until playCollapse runs.
            GameFlow.leftCollapsed = false;
            GameFlow.leftTween.reset();
            GameFlow.leftTween.addKeyframe( GameFlow.campIdleClip );

            // The 0.4 scale set in tmpMatrix for the left camp is still there and is reused here,
            // so the scale must be set before both markers. projMatrix and viewMatrix only serve
            // as scratch matrices: a half turn about Y, then a translation to z = d - 0.3, give
            // rightMarkerNode.
            GameFlow.rightMarker.replace( 0, GameFlow.buildCampLayer( rightLevel, oppState ) );
            Engine.projMatrix.setRotationY( 3.1416f );
            Engine.viewMatrix.setTranslation( 0, 0, d - 0.3f );
            Engine.tmpMatrix.multiply( Engine.projMatrix, Engine.tmpMatrix3 );
            Engine.tmpMatrix3.multiply( Engine.viewMatrix, GameFlow.rightMarkerNode );
            GameFlow.rightCollapsed = false;
            GameFlow.rightTween.reset();
            GameFlow.rightTween.addKeyframe( GameFlow.campIdleClip );

            GLES20.glLineWidth( 3.0f );
        }

        // Both camp values start at their maximum, so the first setProgressOffset calls draw full
        // bars (value equals total).
        tickTimer = 0;
        playerEnergy = 0;
        int hits = camp.hits;
        leftCampHealth = hits;
        rightCampHealth = camp.misses;

        // The left flag is true for whichever fill sits on the left of the screen, which is
        // leftSide's fill unless the view is mirrored.
        setProgressOffset( CardRenderer.leftSideFill, CardRenderer.leftSidePanel, leftCampHealth, hits, ( current.state.id != oppState.id ) );
        setProgressOffset( CardRenderer.rightSideFill, CardRenderer.rightSidePanel, rightCampHealth, camp.misses, ( current.state.id == oppState.id ) );

        Camera camera = GameRenderer.camera;
        // Sets the projection from the fixed 0.7 value, the current aspect ratio and 50 before the
        // camera is placed.
        camera.projectionMatrix.setPerspective( 0.7f, GameRenderer.aspectRatio, 50 );

        final float zoomInitial = 25;
        GameRenderer.zoom = zoomInitial;
        // This is the same formula as the z limit in clampCamera, evaluated at zoom 25: -(fieldHalfLength
        // - (14 - 3.1 * 0.5)) = -(fieldHalfLength - 12.45). The camera therefore starts exactly on the z
        // clamp, at the end that belongs to the local player.
        float offset = -( camp.fieldHalfLength - ( 14.0f - ( 28.1f - zoomInitial ) * .5f ) );
        // The sign of z and the yaw of a quarter turn either way put the camera at the local
        // player's end of the field, looking along it.
        GameRenderer.cameraTarget.set( 0, 0, ( oppState.id == current.state.id ) ? -offset : offset );

        if( oppState.id == current.state.id )
            GameRenderer.cameraYaw = -1.5708f;
        else
            GameRenderer.cameraYaw = 1.5708f;

        GameRenderer.cameraPitch = -0.85f;

        camera.orbit( GameRenderer.cameraTarget, GameRenderer.cameraYaw, GameRenderer.cameraPitch, GameRenderer.zoom );

        // direction is the light's own vector, so these steps write straight into mainLight.
        // Example: a camera direction of (0.8, -0.6, 0.1) becomes (0.8, -0.54, 0), then about
        // (0.829, -0.560, 0) after normalizing.
        Vec3 direction = GameRenderer.mainLight.rotation;
        camera.getDirection( direction );

        direction.y *= 0.9f;
        direction.z = 0;

        direction.normalize();

        // State 5 is the value that updateFrame, resetGame and the category-10 wheel spin test for
        // in-match behaviour.
        GameRenderer.gameState = 5;

        if( !rejoin )
            GameFlow.playSoundIndex( 8 );
    }

    public static long packState( app.render.Sprite object )
    {
        // Packs a card's six levels into one long using the packFields layout, so it can be
        // compared with a packed value such as ServerProtocol.sessionStamp.
        return packFields( object.levelA, object.levelB, object.levelC, object.levelD, object.levelE, object.levelF );
    }

    public static void unpackState( long value, BackgroundState object )
    {
        // Reverse of packFields. The sixth, 8-bit field goes to emblem and the five 5-bit fields
        // go to the five levels.
        int[] bytes = new int[ 6 ];
        unpackFields( value, bytes );
        object.firstLevel = bytes[ 0 ];
        object.secondLevel = bytes[ 1 ];
        object.thirdLevel = bytes[ 2 ];
        object.fourthLevel = bytes[ 3 ];
        object.fifthLevel = bytes[ 4 ];
        object.emblem = bytes[ 5 ];
    }

    // Five 5-bit fields followed by one 8-bit field
    public static void unpackFields( long value, int[] array )
    {
        // Each field is masked at its bit position and shifted down. The sixth mask reaches bit
        // 32, which is why the value is a long.
        array[ 0 ] = (int)( value & 0x1fL );
        array[ 1 ] = (int)( ( value & 0x3e0L ) >> 5 );
        array[ 2 ] = (int)( ( value & 0x7c00L ) >> 10 );
        array[ 3 ] = (int)( ( value & 0xf8000L ) >> 15 );
        array[ 4 ] = (int)( ( value & 0x1f00000L ) >> 20 );
        array[ 5 ] = (int)( ( value & 0x1fe000000L ) >> 25 );
    }

    //----------------------------------------------------------------------------------------------
    public static void resetGame()
    {
        // Releases the bitmaps of all four card lists before the menus are torn down.
        CardRenderer.recycleBitmaps( CardRenderer.activeItems );
        CardRenderer.recycleBitmaps( CardRenderer.arsenalCards );
        CardRenderer.recycleBitmaps( CardRenderer.storeCards );
        CardRenderer.recycleBitmaps( CardRenderer.onlineCards );

        CardRenderer.clearDeferredEffects();

        if( CardRenderer.goldGroup != null )
        {
            CardRenderer.goldGroup.fadeState = 2;
            CardRenderer.goldGroup = null;
        }
        if( CardRenderer.gemGroup != null )
        {
            CardRenderer.gemGroup.fadeState = 2;
            CardRenderer.gemGroup = null;
        }
        if( CardRenderer.levelGroup != null )
        {
            CardRenderer.levelGroup.fadeState = 2;
            CardRenderer.levelGroup = null;
        }

        // Drops flagged sprites with mask -1, then puts the menu and phase back to 0.
        CardRenderer.dropFlaggedSprites( -1 );
        CardRenderer.currentMenu = 0;
        CardRenderer.phase = 0;

        arsenalList.clear();
        battleUnitList.clear();
        storeUnitList.clear();

        // World objects are released only if a match scene is active, so a reset from a menu
        // leaves the effect and entity lists alone.
        if( GameRenderer.gameState == 5 )
        {
            GameFlow.releaseLayers();
            Effects.pool.clear();
            Effects.active.clear();
            Effects.queue.clear();

            entities.clear();
            activeItems.clear();

            IconCache.releaseAll();

            ((ArrayList)GameRenderer.effectPainter.target).clear();

            running = false;
        }
    }

    // Five 5-bit fields followed by one 8-bit field
    public static long packFields( int a, int b, int c, int e, int f, int g )
    {
        // Each of a, b, c, e and f must fit in 5 bits and g in 8 bits, because inputs are not
        // masked. Example: 1, 2, 3, 4, 5 and 108 pack to 1 + 64 + 3072 + 131072 + 5242880 +
        // 3623878656 = 3629255745.
        return a | ( (long)b << 5 ) | ( (long)c << 10 ) | ( (long)e << 15 ) | ( (long)f << 20 ) | ( (long)g << 25 );
    }

    //----------------------------------------------------------------------------------------------
    public static Hud nextEvent()
    {
        // Returns the first event in list order that starts after the server clock, or null when
        // the list is empty or every event has started. Example: with starts 100, 200 and 300 and
        // clock 150, it returns the event at 200.
        final ArrayList<Hud> list = stageEvents;
        final int count = list.size();
        if( count == 0 )
            return null;

        final long time = ServerProtocol.currentClock();

        for( int i = 0; i < count; i++ )
        {
            final Hud info = list.get( i );
            if( info.startTime > time )
                return info;
        }

        return null;
    }

    //----------------------------------------------------------------------------------------------
    public static Hud currentEvent()
    {
        // Returns the event whose start has passed while the next one has not. Example: with
        // starts 100, 200 and 300, clock 150 gives 100, clock 400 gives 300 because the last event
        // has no successor, and clock 50 gives null.
        final ArrayList<Hud> list = stageEvents;
        final int count = list.size();
        if( count == 0 )
            return null;

        final long time = ServerProtocol.currentClock();

        for( int i = 0; i < count; i++ )
        {
            // The local variable current shadows the static ProfileData field inside this loop.
            Hud next, current = list.get( i );
            if( i < count - 1 )
                next = list.get( i + 1 );
            else
                next = null;

            if( current.startTime <= time && ( next == null || next.startTime > time ) )
                return current;
        }

        return null;
    }

    //----------------------------------------------------------------------------------------------
    public static void startMatch()
    {
        // Marks every unit except the one being placed as uninitialized. updateFrame sets the flag
        // again for each unit the new spawn list still names, and updateEntities destroys the
        // rest, so units missing from the new snapshot are removed.
        final ArrayList<UnitView> list = entities;

        for( int i = list.size() - 1; i >= 0; i-- )
        {
            UnitView view = list.get( i );
            if( view == playerEntity )
                continue;

            view.initialized = false;
        }

        // Kinds 10 to 14 end the round. Any unit still being placed is taken out of entities and
        // the reference is cleared, which turns the free camera back on.
        if( playerState.kind >= 10 && playerState.kind <= 14 )
        {
            running = false;
            CardRenderer.endRound();

            if( playerEntity != null )
            {
                final int size = list.size();
                for( int i = 0; i < size; i++ )
                {
                    if( list.get( i ) == playerEntity )
                    {
                        list.remove( i );
                        break;
                    }
                }

                playerEntity = null;
            }
        }

        // Kind 13 names rightSide and kind 14 names leftSide in the resignation label, passing the
        // name with a trailing space into the string resource.
        if( playerState.kind == 13 )
        {
            StringBuilder text = new StringBuilder().append( rightSide.name ).append( " " );

            CardRenderer.addOrUpdateLabel( 30, 2, TextUtils.resourceToString( Engine.activity, R.string.resigned, text ), 0xffeeee00 );
        }
        else if( playerState.kind == 14 )
        {
            StringBuilder text = new StringBuilder().append( leftSide.name ).append( " " );

            CardRenderer.addOrUpdateLabel( 30, 2, TextUtils.resourceToString( Engine.activity, R.string.resigned, text ), 0xffeeee00 );
        }

        // Copies the snapshot fields, so updateFrame's clock and bar maxima stay as they were at
        // this call.
        PlayerStats self = battleSnapshot;
        PlayerStats other = ServerProtocol.mapInfo;
        self.tick = other.tick;
        self.roundEnd = other.roundEnd;
        self.nextTick = other.nextTick;
        self.level = other.level;
        self.score = other.score;
        self.hits = other.hits;
        self.misses = other.misses;
        self.fieldHalfLength = other.fieldHalfLength;

        // These are references, not copies.
        events = ServerProtocol.itemEntries;
        spawnList = ServerProtocol.unitEntries;
        scheduleList = ServerProtocol.spawnList;
        triggerList = ServerProtocol.skillEntries;

        // Curves are cleared before they are rebuilt, so keys from an earlier snapshot do not mix
        // with the new ones.
        leftEnergyCurve.clear();
        rightEnergyCurve.clear();
        leftCampCurve.clear();
        rightCampCurve.clear();

        if( ServerProtocol.currentType == 2 )
        {
            // Type 2 finds the active card whose packed levels equal sessionStamp and whose name
            // equals sessionKey, taking the first match. slotItem stays null if nothing matches
            // and is passed on as it is.
            Effect slotItem = null;
            String itemId = ServerProtocol.sessionKey;
            long itemKey = ServerProtocol.sessionStamp;

            ArrayList<Effect> items = CardRenderer.activeItems;
            for( int i = 0, size = items.size(); i < size; i++ )
            {
                Effect candidate = items.get( i );
                // The packed-level comparison runs before the string comparison and skips most
                // candidates cheaply.
                if( packState( candidate.item ) != itemKey ) continue;
                if( !candidate.item.name.equals( itemId ) ) continue;

                slotItem = candidate;
                break;
            }

            CardRenderer.applyEffectDamage( slotItem, true, 1 );
        }
        else if( ServerProtocol.currentType == 4 )
        {
            // Here list is the entities list, so type 4 empties both units and projectiles before
            // the curves are built.
            list.clear();
            activeItems.clear();
        }

        BackgroundState left = leftSide;

        // Energy (state 1) and camp-health (state 2) events become keyframes on the side whose id
        // equals the event's phase, and every other phase goes to the right curve. Example:
        // startTime 4500 becomes a key at 4.5 s.
        final int count = events.size();
        for( int i = 0; i < count; i++ )
        {
            final AnimState eventItem = events.get( i );
            switch( eventItem.state )
            {
                case 1:
                {
                    if( eventItem.phase == left.id )
                        leftEnergyCurve.addKeyframe( eventItem.startTime / 1000.0f, eventItem.progress );
                    else
                        rightEnergyCurve.addKeyframe( eventItem.startTime / 1000.0f, eventItem.progress );

                    break;
                }

                case 2:
                {
                    if( eventItem.phase == left.id )
                        leftCampCurve.addKeyframe( eventItem.startTime / 1000.0f, eventItem.progress );
                    else
                        rightCampCurve.addKeyframe( eventItem.startTime / 1000.0f, eventItem.progress );

                    break;
                }
            }
        }

        // The consumed state 1 and 2 entries are removed from the back so the indices still to be
        // visited stay valid. Other states, such as 7 and 8, stay for updateFrame.
        for( int i = count - 1; i >= 0; i-- )
        {
            final int state = events.get( i ).state;
            if( state == 1 || state == 2 )
                events.remove( i );
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void updateFrame()
    {
        // Subtracting the interval instead of zeroing keeps the request rate steady. Example: with
        // an interval of 0.5 and an accumulated 0.53, one request is sent and 0.03 carries over.
        if( !ServerProtocol.busy && running && ServerProtocol.situationCode == 1 )
        {
            tickTimer += Engine.smoothedDelta;
            if( tickTimer > GameFlow.requestInterval )
            {
                tickTimer -= GameFlow.requestInterval;

                if( CardRenderer.compact )
                    ServerProtocol.requestWithCooldown( 38 );
                else
                    ServerProtocol.requestWithCooldown( 32 );
            }
        }

        // The camera follows touch only while no unit is being placed and the menu phase is 0 or
        // below.
        final boolean freeCamera = playerEntity == null && CardRenderer.phase <= 0;
        final BackgroundState oppState = rightSide;

        if( freeCamera )
        {
            if( GameRenderer.multiTouch )
            {
                if( GameRenderer.prevMultiTouch )
                {
                    float distance = 0.0f;
                    // distance is the previous finger gap divided by the current gap, minus 1.
                    // Example: with a gap going from 100 to 110 and zoom 20, distance is about
                    // -0.091, so zoom grows by 0.091 * 24, about 2.18. The result is then clamped
                    // to 12 through 28.1. A current gap of 1 or less leaves distance at 0 and
                    // avoids dividing by nearly zero.
                    final float zoomSpeed = GameRenderer.zoom * 1.20f;

                    // touchX/prevTouchX hold the x of the two fingers and touchY/prevTouchY their y, so x and y
                    // here are the finger gap.
                    float x = GameRenderer.touchX[ 0 ] - GameRenderer.touchX[ 1 ];
                    float y = GameRenderer.touchY[ 0 ] - GameRenderer.touchY[ 1 ];
                    float d = (float)Math.sqrt( x * x + y * y );
                    if( d > 1 )
                    {
                        x = GameRenderer.prevTouchX[ 0 ] - GameRenderer.prevTouchX[ 1 ];
                        y = GameRenderer.prevTouchY[ 0 ] - GameRenderer.prevTouchY[ 1 ];

                        distance = (float)Math.sqrt( x * x + y * y ) / d - 1.0f;
                    }

                    GameRenderer.zoom -= distance * zoomSpeed;

                    if( GameRenderer.zoom < 12 )
                        GameRenderer.zoom = 12;
                    else if( GameRenderer.zoom > 28.1f )
                        GameRenderer.zoom = 28.1f;

                    clampCamera();
                }
            }
            else if( GameRenderer.touchDown && CardRenderer.findDeployableId() == -1 )
            {
                // A drag moves the camera target along one axis only, the one with the larger
                // normalized movement, and moves below clickScale count as zero. On the first
                // touched frame both deltas stay 0. Example: with dx 0.01, smoothedDelta 0.016 and
                // zoom 20 (dt 2800), target z moves by 0.448.
                float dx = 0, dy = 0, dt = GameRenderer.zoom * 140;

                if( GameRenderer.touchDownPrev )
                {
                    dx = ( GameRenderer.prevTouchX[ 0 ] - GameRenderer.touchX[ 0 ] ) / GameRenderer.screenWidth;
                    if( dx < GameRenderer.clickScale && dx > -GameRenderer.clickScale )
                        dx = 0;

                    dy = ( GameRenderer.prevTouchY[ 0 ] - GameRenderer.touchY[ 0 ] ) / GameRenderer.screenHeight;
                    if( dy < GameRenderer.clickScale && dy > -GameRenderer.clickScale )
                        dy = 0;

                    if( Math.abs( dx ) > Math.abs( dy ) )
                        dy = 0;
                    else
                        dx = 0;
                }

                // Mirrored sides flip both deltas, so dragging keeps the same feel from either end
                // of the field.
                if( oppState.id == current.state.id )
                {
                    dx = -dx;
                    dy = -dy;
                }

                GameRenderer.cameraTarget.x -= dy * Engine.smoothedDelta * dt * 0.6f;
                GameRenderer.cameraTarget.z -= dx * Engine.smoothedDelta * dt;

                clampCamera();
            }
        }

        // Card UI runs every frame, whatever the game state.
        CardRenderer.update();

        if( GameRenderer.gameState == 5 )
        {
            // At most once per 3000 ms the player is checked. A stopped track is released and the
            // next one of 1 to 6 starts, wrapping from 6 back to 1. A track that is still playing
            // only refreshes lastMusicTime, which delays the next check.
            if( GameFlow.musicEnabled )
            {
                if( ServerProtocol.currentClock() - GameFlow.lastMusicTime > 3000 )
                {
                    if( GameFlow.musicPlayer == null || !GameFlow.musicPlayer.isPlaying() )
                    {
                        if( GameFlow.musicPlayer != null )
                            GameFlow.musicPlayer.release();

                        GameFlow.musicTrack++;

                        if( GameFlow.musicTrack > 6 )
                            GameFlow.musicTrack = 1;

                        switch( GameFlow.musicTrack )
                        {
                            case  1:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m01 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                            case  2:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m02 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                            case  3:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m03 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                            case  4:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m04 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                            case  5:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m05 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                            case  6:
                            {
                                GameFlow.musicPlayer = MediaPlayer.create( Engine.activity, R.raw.m06 );
                                GameFlow.musicPlayer.setVolume( .7f, .7f );
                                GameFlow.musicPlayer.start();
                                GameFlow.lastMusicTime = ServerProtocol.currentClock();
                                break;
                            }
                        }
                    }
                    else
                        GameFlow.lastMusicTime = ServerProtocol.currentClock();
                }
            }

            // tk is the milliseconds since the round started, clamped at 0. Example: a clock 12500
            // ms after camp.tick gives elapsedSeconds 12.5.
            long tk = ServerProtocol.currentClock();
            final PlayerStats camp = battleSnapshot;
            tk -= camp.tick;
            if( tk < 0 )
                tk = 0;

            elapsedSeconds = tk / 1000.0f;

            // Runs once per round when running goes false. It drops the flagged HUD sprites, shows
            // screen 23 and plays sound 6 or 9 depending on isSpecialKind.
            if( !running && !finished )
            {
                finished = true;

                CardRenderer.dropFlaggedSprites( 12288 );
                CardRenderer.showScreen( 23 );

                if( playerState.isSpecialKind() )
                    GameFlow.playSoundIndex( 6 );
                else
                    GameFlow.playSoundIndex( 9 );
            }

            // PlayerEnergy keeps the unclamped sample. Only the bar is capped at maxEnergy.
            float leftEnergy = leftEnergyCurve.sample( elapsedSeconds );
            // The local side's raw sample becomes playerEnergy before the cap is applied.
            if( current.state.id == leftSide.id )
                playerEnergy = leftEnergy;

            if( leftEnergy > GameFlow.maxEnergy )
                leftEnergy = GameFlow.maxEnergy;

            // The left flag mirrors the one used in startRound, so the energy bar fills from the
            // same screen edge as its camp fill.
            positionSide( UiRenderer.leftSideBar, CardRenderer.leftSidePanel, leftEnergy, ( current.state.id != oppState.id ) );
            float rightEnergy = rightEnergyCurve.sample( elapsedSeconds );
            if( current.state.id == oppState.id )
                playerEnergy = rightEnergy;

            if( rightEnergy > GameFlow.maxEnergy )
                rightEnergy = GameFlow.maxEnergy;

            positionSide( UiRenderer.rightSideBar, CardRenderer.rightSidePanel, rightEnergy, ( current.state.id == oppState.id ) );
            // playCollapse is called again on every frame in which the sampled health is at or
            // below 0, not just the first.
            float leftHp = leftCampCurve.sample( elapsedSeconds );
            if( leftHp <= 0 )
                GameFlow.playCollapse( true );

            // The bar is re-laid only when the value moves by more than 0.1 within one frame.
            // LeftCampHealth is still updated every frame, so a slow drift of under 0.1 per frame
            // never redraws or plays the shot animation.
            if( Math.abs( leftHp - leftCampHealth ) > 0.1f )
            {
                setProgressOffset( CardRenderer.leftSideFill, CardRenderer.leftSidePanel, leftHp, camp.hits, ( current.state.id != oppState.id ) );
                GameFlow.playShotAnim( true );
            }
            leftCampHealth = leftHp;
            float rightHp = rightCampCurve.sample( elapsedSeconds );
            if( rightHp <= 0 )
                GameFlow.playCollapse( false );

            if( Math.abs( rightHp - rightCampHealth ) > 0.1f )
            {
                setProgressOffset( CardRenderer.rightSideFill, CardRenderer.rightSidePanel, rightHp, camp.misses, ( current.state.id == oppState.id ) );
                GameFlow.playShotAnim( false );
            }
            rightCampHealth = rightHp;

            final BackgroundState myState = leftSide;
            // Entries run from the back so each can be removed after use. Only entries whose time
            // has come are processed, and the rest wait for a later frame. A unit that already
            // exists gets initialized back and so survives the startMatch sweep.
            for( int i = spawnList.size() - 1; i >= 0; i-- )
            {
                Unit state = spawnList.get( i );
                if( state.time > tk )
                    continue;

                UnitView unit = findEntityById( state.unitId );
                int id = state.unitId;

                if( unit == null )
                {
                    // The own flag compares the entry's index with leftSide.id, not with the
                    // local player's side.
                    unit = spawnEntity( state.ownerSideId == myState.id, state.posX, state.startZ, state.ownerSideId, state.startPhase, state.target );
                    // Type 10 plays a positional effect at the unit's z. Other new units play
                    // sound 7 only when they belong to the local player's side.
                    if( unit.unitType == 10 )
                        GameFlow.playSfx( unit.position.z, 6 );
                    else if( current.state.id == unit.teamId )
                        GameFlow.playSoundIndex( 7 );
                }
                else
                    unit.initialized = true;

                unit.resetAnimation( id );

                // Spawn times are milliseconds since round start. Example: 3200 gives a first key
                // at 3.2 s for path, heading and health.
                float spawnTime = (float)state.time / 1000.0f;

                unit.setCurves( spawnTime, state.posY, state.startZ, state.startPhase );

                float heading = state.startHeading;
                if( unit.headingCurve == null )
                    unit.headingCurve = new Curve( 1 );

                unit.headingCurve.addKeyframe( spawnTime, heading );

                // The health curve starts at the card's maxHealth, so the health bar ratio starts
                // at 1.
                float health = state.target.maxHealth;

                if( unit.healthCurve == null )
                    unit.healthCurve = new Curve( 2 );

                unit.healthCurve.addKeyframe( spawnTime, health );

                // Kind 4 triggers with row equal to the unit id add later path keys. Events of
                // state 7 add heading keys and state 8 add health keys, each converted from ms to
                // seconds.
                for( int k = 0, q = triggerList.size(); k < q; k++ )
                {
                    SpriteInfo lateState = triggerList.get( k );
                    if( lateState.kind == 4 && lateState.row == id )
                        unit.setCurves( (float)lateState.time / 1000.0f, lateState.offsetX, lateState.offsetY, lateState.pathPhase );
                }

                for( int k = 0, q = events.size(); k < q; k++ )
                {
                    AnimState keyEvent = events.get( k );
                    if( keyEvent.state == 7 && keyEvent.phase == id )
                    {
                        float keyTime = (float)keyEvent.startTime / 1000.0f;
                        float value = keyEvent.progress;
                        if( unit.headingCurve == null )
                            unit.headingCurve = new Curve( 1 );

                        unit.headingCurve.addKeyframe( keyTime, value );
                    }

                    if( keyEvent.state == 8 && keyEvent.phase == id )
                    {
                        float keyTime = (float)keyEvent.startTime / 1000.0f;
                        float value = keyEvent.progress;
                        if( unit.healthCurve == null )
                            unit.healthCurve = new Curve( 2 );

                        unit.healthCurve.addKeyframe( keyTime, value );
                    }
                }

                // The spawn entry and every matching kind 4 trigger and state 7 and 8 event are
                // removed, so each keyframe is applied only once.
                spawnList.remove( i );
                removeTriggers( 4, id );
                removeEvents( 7, id );
                removeEvents( 8, id );
            }

            // A scheduled shot is due when its seed, a time in ms since round start, is at or
            // before tk. Its count is the shot id that links it to a projectile and to kind 6
            // triggers.
            for( int i = scheduleList.size() - 1; i >= 0; i-- )
            {
                SpawnConfig info = scheduleList.get( i );
                if( info.seed > tk )
                    continue;

                int id = info.count;
                Projectile projectile = null;

                ArrayList<Projectile> list = activeItems;
                // A projectile is matched by shotId == info.count. An existing match is reused
                // without replaying the firing effects.
                for( int k = 0, q = list.size(); k < q; k++ )
                {
                    if( list.get( k ).shotId != id )
                        continue;

                    projectile = list.get( k );
                    break;
                }

                if( projectile == null )
                {
                    projectile = new Projectile( info );
                    list.add( projectile );
                    // New projectiles expire 10000 ms after creation unless a kind 6 trigger below
                    // sets another time.
                    projectile.timestamp = ServerProtocol.currentClock() + 10000;

                    // Only a new projectile whose index is 1 plays its shooter's firing animation
                    // and sound, found through info.slot.
                    if( info.index == 1 )
                    {
                        UnitView unit = findEntityById( info.slot );
                        if( unit != null )
                            switch( SwitchMaps.categoryOf( unit.unitType ) )
                            {
                                // These categories restart their first clip at loopStart and limit
                                // it to just before loopEnd, so the firing motion plays from the
                                // top.
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                {
                                    ClipPlayback b = (ClipPlayback)unit.animator.keyframes.get( 0 );
                                    unit.animator.limitFirst( b.loopEnd - 0.1f );
                                    unit.animator.setTime( b.loopStart );

                                    if( unit.unitType == 6 )
                                        GameFlow.playSfx( unit.position.z, 3 );
                                    else if( unit.unitType == 3 )
                                        GameFlow.playSfx( unit.position.z, 7 );
                                    else
                                        GameFlow.playSfx( unit.position.z, 1 );

                                    break;
                                }
                                // Setting state 1 starts the recoil cycle that updateEntities runs
                                // for these categories.
                                case 6:
                                case 7:
                                case 8:
                                case 10:
                                    unit.state = 1;

                                    if( unit.unitType == 9 )
                                        GameFlow.playSfx( unit.position.z, 3 );
                                    else
                                        GameFlow.playSfx( unit.position.z, 2 );
                                    break;

                                case 11:
                                {
                                    ClipPlayback b = (ClipPlayback)unit.animator.keyframes.get( 0 );
                                    unit.animator.limitFirst( b.loopEnd - 0.1f );
                                    unit.animator.setTime( b.loopStart );

                                    GameFlow.playSfx( unit.position.z, 8 );
                                    break;
                                }
                            }

                        if( projectile.kind == 2 )
                            Effects.spawnBurst( projectile.startPos.x, projectile.startPos.y, projectile.startPos.z, 1 );
                    }
                }

                // A kind 6 trigger sets an absolute expiry of round start plus its time. Example:
                // with tick 1000000 and time 4200, the projectile expires at clock 1004200.
                id = info.count;
                for( int k = 0, q = triggerList.size(); k < q; k++ )
                {
                    SpriteInfo lateState = triggerList.get( k );
                    if( lateState.kind == 6 && lateState.row == id )
                        projectile.timestamp = camp.tick + lateState.time;
                }

                scheduleList.remove( i );
                removeTriggers( 6, id );
            }

            // Each camp that has not collapsed is retargeted to its idle clip every frame, so
            // after a hit animation it returns to idle.
            if( !GameFlow.leftCollapsed )
                GameFlow.leftTween.retarget( GameFlow.campIdleClip, 1.0f );

            if( !GameFlow.rightCollapsed )
                GameFlow.rightTween.retarget( GameFlow.campIdleClip, 1.0f );

            updateEntities();

            long time = ServerProtocol.currentClock();
            // Projectiles are moved and expired only while the time since the round start is at
            // most roundEnd.
            if( ( time - camp.tick ) <= camp.roundEnd )
            {
                // startPos serves as the projectile's current position and endPos as its velocity
                // per second. Example: endPos.z 10 with deltaTime 0.016 moves it 0.16 each frame.
                // Once the timestamp is reached, a kind 2 projectile leaves a burst before
                // removal.
                for( int a = activeItems.size() - 1; a >= 0; a-- )
                {
                    Projectile projectile = activeItems.get( a );
                    long t = projectile.timestamp;
                    Vec3 pos = projectile.startPos;

                    if( t <= time )
                    {
                        if( projectile.kind == 2 )
                            Effects.spawnBurst( pos.x, pos.y, pos.z, 2 );

                        activeItems.remove( a );
                    }
                    else
                    {
                        pos.x += projectile.endPos.x * Engine.deltaTime;
                        pos.y += projectile.endPos.y * Engine.deltaTime;
                        pos.z += projectile.endPos.z * Engine.deltaTime;
                    }
                }
            }

            // Quads are removed once elapsed passes duration. Types 1 and 5 hold full weight until
            // 70% of their life and then fade linearly. Example: at 85% the weight is 1 - 0.15 *
            // 3.33, about 0.5. Type 0 starts fading at 50% and rises 4 units per second.
            for( int i = ( (ArrayList)GameRenderer.effectPainter.target ).size() - 1; i > -1; i-- )
            {
                EffectQuad state = ( (ArrayList<EffectQuad>)GameRenderer.effectPainter.target ).get( i );
                if( state.elapsed > state.duration )
                    ( (ArrayList<EffectQuad>)GameRenderer.effectPainter.target ).remove( i );
                else
                {
                    float e = state.elapsed;
                    float d = state.duration;

                    e += Engine.deltaTime;
                    state.elapsed = e;

                    switch( state.count )
                    {
                        case 1:
                        case 5:
                        {
                            if( e < d * .7f )
                                state.weights[ 0 ] = 1;
                            else
                                state.weights[ 0 ] = 1 - ( ( ( e / d ) - .7f ) * 3.33f );
                            break;
                        }
                        case 0:
                        {
                            float t = e / d;
                            if( t > 0.5f )
                                state.weights[ 0 ] = 1 - ( ( t - .5f ) * 2 );
                            else
                                state.weights[ 0 ] = 1;

                            state.start.y += 4 * Engine.deltaTime;
                            break;
                        }
                    }
                }
            }

            // Layout: [10] is age, [11] lifespan and [12] rise speed, which after 0.2 s drops by
            // 10 per second down to 0.5 while [2] drifts by 0.5 per second. [3] grows as 2t plus
            // the base size in [13]. [7] ramps up over the first 10% of life, holds until 40%,
            // then falls as 1.66(1 - t), and is then halved. Example: at t 0.7 it is 0.249.
            final ArrayList<float[]> list = Effects.active;
            for( int i = list.size() - 1; i > -1; i -- )
            {
                float[] state = list.get( i );
                float time2 = state[ 10 ];
                float lifeSpan;

                time2 += Engine.deltaTime;
                state[ 10 ] = time2;
                lifeSpan = state[ 11 ];

                if( time2 > lifeSpan )
                    list.remove( i );
                else
                {
                    float t = time2 / lifeSpan;

                    if( time2 > 0.2f )
                    {
                        state[ 12 ] -= 10 * Engine.deltaTime;
                        if( state[ 12 ] < 0.5f )
                            state[ 12 ] = 0.5f;

                        state[ 2 ] += 0.5f * Engine.deltaTime;
                    }
                    state[ 1 ] += state[ 12 ] * Engine.deltaTime;

                    state[ 3 ] = 2 * t + state[ 13 ];

                    if( t < 0.1f )
                        state[ 7 ] = 10 * t;
                    else if( t < 0.4f )
                        state[ 7 ] = 1;
                    else
                        state[ 7 ] = 1.66f * ( 1 - t );

                    state[ 7 ] *= 0.5f;

                    // Within t 0.1 to 0.3 only [5] is recomputed, and within t 0.4 to 0.6 only
                    // [4]. Outside those windows both keep their last values.
                    if( t > 0.1f && t < 0.3f )
                        state[ 5 ] = ( 1 - ( t - 0.1f ) * 5 ) * 0.8f * 1.3f;
                    else if( t > 0.4f && t < 0.6f )
                        state[ 4 ] = 0.8f * ( 1 - ( t - 0.4f ) * 5 );
                }
            }

            // Same array layout as Effects.active, but without the slowdown or drift. [7] rises as
            // 7t up to t 0.1 and then falls as 0.8(1 - t).
            final ArrayList<float[]> list2 = Effects.queue;
            for( int i = list2.size() - 1; i > -1; i -- )
            {
                float[] state = list2.get( i );
                float time2 = state[ 10 ];
                float lifeSpan;

                time2 += Engine.deltaTime;
                state[ 10 ] = time2;
                lifeSpan = state[ 11 ];

                if( time2 > lifeSpan )
                    list2.remove( i );
                else
                {
                    float t = time2 / lifeSpan;

                    state[ 1 ] += state[ 12 ] * Engine.deltaTime;
                    state[ 3 ] = 2 * t + state[ 13 ];

                    if( t < 0.1f )
                        state[ 7 ] = 7 * t;
                    else
                        state[ 7 ] = 0.8f * ( 1 - t );
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void updateEntities()
    {
        // The placed unit's hit position is updated before the list walk, so the distance checks
        // below use its current spot.
        if( playerEntity != null )
            playerEntity.updateHitPosition();

        final ArrayList<UnitView> list = entities;
        // The list runs from the back so removal is safe. Units left uninitialized by the
        // startMatch sweep are killed here, and units dead for more than 8 s are dropped together
        // with their health bar references.
        for( int i = list.size() - 1; i >= 0; i-- )
        {
            UnitView unit = list.get( i );
            if( !unit.initialized )
            {
                unit.health = 0;
                unit.destroy();
            }

            if( unit.deathTimer > 8.0f )
            {
                unit.healthBar = null;
                unit.healthBarBack = null;
                list.remove( i );
                continue;
            }

            boolean nearEnemy = false;

            if( unit.health <= 0 )
            {
                int type = unit.unitType;
                // Types 5 and 10 set deathTimer to 20, so the check above removes them on the next
                // pass and their death effects fire only once.
                if( type == 5 )
                {
                    unit.deathTimer = 20;
                    Vec3 pos = unit.position;
                    pos.y = 0.05f;

                    // The scorch model and texture load lazily on first use. setRenderTarget(null,
                    // false) first sets drawState to index 3, with no child and no normals, for
                    // the load.
                    if( Effects.scorchModel == null )
                    {
                        Effects.scorchModel = new ModelLoader();
                        setRenderTarget( null, false );
                        Effects.scorchModel.load( Engine.openResource( R.raw.unit_plane ), drawState );
                    }
                    if( Effects.scorchTexture == null )
                        Effects.scorchTexture = TextureLoader.loadFromResource( R.raw.tex_exp_track, true );

                    // Leave a scorch mark on the ground where the unit fell
                    Transform mark = new Transform();
                    mark.sprite = GameRenderer.createSprite( Effects.scorchTexture, GameRenderer.noLightShader );
                    mark.depth = 5.0f;
                    mark.position = new Mat4();
                    Mat4 translation = Engine.viewMatrix;
                    translation.setTranslation( pos.x, pos.y, pos.z );
                    Mat4 scale = Engine.tmpMatrix;
                    scale.setScale( 2.0f, 1.0f, 2.0f );
                    scale.multiply( translation, mark.position );
                    Effects.pool.add( mark );
                    Effects.spawnBurst( unit.position.x, unit.position.y, unit.position.z, 2 );
                }
                else if( type == 10 )
                {
                    unit.deathTimer = 20;
                    Effects.spawnBurst( unit.position.x, 1.0f, unit.position.z, 3 );
                }
                else
                {
                    // Outside categories 6, 7, 8 and 10, a dead unit's tint falls by 0.4 per
                    // second to 0, which takes 2.5 s from 1. Units in those categories emit smoke
                    // every 0.05 s while above y -1.3.
                    int category = SwitchMaps.categoryOf( type );
                    if( category != 6 && category != 7 && category != 8 && category != 10 )
                    {
                        unit.tint -= Engine.deltaTime * 0.4f;
                        if( unit.tint < 0 )
                            unit.tint = 0;
                    }
                    else
                    {
                        if( unit.position.y > -1.3f )
                        {
                            float timer = unit.smokeTimer + Engine.deltaTime;
                            unit.smokeTimer = timer;
                            if( timer > 0.05f )
                            {
                                float[] smoke = new float[ 14 ];
                                unit.smokeTimer = timer - 0.05f;
                                // Smoke starts within a disk of radius 0 to 1.5 around the unit.
                                // It lives 4.0 to 6.0 s and rises at 3.0 to 5.0, since
                                // randomInRange includes both bounds.
                                float radius = randomInRange( 0, 150 ) / 100.0f;
                                float angle = randomInRange( 0, 6283 ) / 1000.0f;
                                smoke[ 0 ] = (float)Math.cos( angle ) * radius + unit.position.x;
                                smoke[ 1 ] = unit.position.y;
                                smoke[ 2 ] = radius * (float)Math.sin( angle ) + unit.position.z;
                                smoke[ 3 ] = 0.5f;
                                smoke[ 4 ] = 1.04f;
                                smoke[ 5 ] = 1.04f;
                                smoke[ 6 ] = 0;
                                smoke[ 7 ] = 1;
                                smoke[ 10 ] = 0;
                                smoke[ 11 ] = randomInRange( 40, 60 ) / 10.0f;
                                smoke[ 12 ] = randomInRange( 30, 50 ) / 10.0f;
                                smoke[ 13 ] = 0.7f;
                                Effects.setTextureCoords( smoke, randomInRange( 0, 3 ) );
                                Effects.active.add( smoke );
                            }
                        }

                        // Type 11 sinks 1.5 units per second until y reaches -1, its wheel spin
                        // slows as it nears that depth, and its body turns only while y is above
                        // 0.
                        if( unit.unitType == 11 )
                        {
                            Vec3 pos = unit.position;
                            float y = pos.y;
                            if( y > -1.0f )
                            {
                                float delta = Engine.deltaTime;
                                float sunk = y - 1.5f * delta;
                                pos.y = sunk;
                                unit.wheelSpin = ( sunk + 1.0f ) * 6.0f * delta + unit.wheelSpin;
                                if( sunk > 0 )
                                    unit.bodyAngle = delta * 3.0f + unit.bodyAngle;
                            }
                        }
                    }

                    // Dead units start sinking 0.8 per second after 3 s and are removed after 8 s,
                    // so they drop about 4 units below where they were at 3 s.
                    float dt = Engine.deltaTime;
                    unit.deathTimer = unit.deathTimer + dt;
                    if( unit.deathTimer > 3.0f )
                        unit.position.y -= dt * 0.8f;
                }
            }
            else
            {
                // phase is the truncated curve sample. A change into phase 2 or 4 plays the firing
                // clip matching the unit's category.
                Curve phaseCurve = unit.phaseKeyCurve;
                if( phaseCurve != null )
                {
                    int previous = unit.phase;
                    int phase = (int)phaseCurve.sample( elapsedSeconds );
                    unit.phase = phase;
                    if( previous != phase && ( phase == 2 || phase == 4 ) )
                    {
                        switch( SwitchMaps.categoryOf( unit.unitType ) )
                        {
                            case 1:
                                unit.playClip( UnitView.gunFireClip );
                                break;
                            case 2:
                                unit.playClip( UnitView.autoFireClip );
                                break;
                            case 3:
                                unit.playClip( UnitView.sniperShotClip );
                                break;
                            case 5:
                                unit.playClip( UnitView.rpgShotClip );
                                break;
                            case 11:
                                unit.playClip( UnitView.robotFiringClip );
                                break;
                        }
                    }
                }

                // Categories 1, 2, 3, 5 and 11 blend to idle in phase 0 or to walk in phase 1 or
                // 3, over 0.3. Other phases leave the animator as it is.
                switch( SwitchMaps.categoryOf( unit.unitType ) )
                {
                    case 1:
                    {
                        int phase = unit.phase;
                        if( phase == 0 )
                            unit.animator.retarget( UnitView.gunIdleClip, 0.3f );
                        else if( phase == 1 || phase == 3 )
                            unit.animator.retarget( UnitView.gunWalkClip, 0.3f );
                        break;
                    }
                    case 2:
                    {
                        int phase = unit.phase;
                        if( phase == 0 )
                            unit.animator.retarget( UnitView.autoIdleClip, 0.3f );
                        else if( phase == 1 || phase == 3 )
                            unit.animator.retarget( UnitView.autoWalkClip, 0.3f );
                        break;
                    }
                    case 3:
                    {
                        int phase = unit.phase;
                        if( phase == 0 )
                            unit.animator.retarget( UnitView.sniperIdleClip, 0.3f );
                        else if( phase == 1 || phase == 3 )
                            unit.animator.retarget( UnitView.sniperWalkClip, 0.3f );
                        break;
                    }
                    case 4:
                    {
                        // Once moving is true, its color ramps to 1 and the scan is skipped, so
                        // moving stays true from then on. Before that, an enemy within 3 units on
                        // the ground plane sets it, excluding types 5 and 10 and the unit being
                        // placed.
                        if( unit.moving )
                        {
                            float[] color = unit.material.diffuseColor;
                            color[ 0 ] += Engine.deltaTime;
                            if( color[ 0 ] > 1.0f )
                                color[ 0 ] = 1.0f;
                            break;
                        }

                        for( int k = 0, size = list.size(); k < size; k++ )
                        {
                            UnitView other = list.get( k );
                            if( other.teamId != unit.teamId )
                            {
                                int otherType = other.unitType;
                                if( otherType != 5 && otherType != 10 && other != playerEntity )
                                {
                                    float dx = other.position.x - unit.position.x;
                                    float dz = other.position.z - unit.position.z;
                                    if( dz * dz + dx * dx < 9.0f )
                                    {
                                        nearEnemy = true;
                                        break;
                                    }
                                }
                            }
                        }

                        unit.moving = nearEnemy;
                        break;
                    }
                    case 5:
                    {
                        int phase = unit.phase;
                        if( phase == 0 )
                            unit.animator.retarget( UnitView.rpgIdleClip, 0.3f );
                        else if( phase == 1 || phase == 3 )
                            unit.animator.retarget( UnitView.rpgWalkClip, 0.3f );
                        break;
                    }
                    // Recoil cycle started by state 1 on firing. Example from the rest value 28.3:
                    // it falls at 300 per second to below 25 (about 0.011 s), then returns at 20
                    // per second (about 0.17 s) and snaps to 28.3 with state 0. Cases 7, 8 and 10
                    // use their own rates and limits.
                    case 6:
                    {
                        int phase = unit.phase;
                        if( phase == 1 || phase == 3 )
                        {
                            unit.wheelSpin = Engine.deltaTime * 7.0f + unit.wheelSpin;
                            Effects.emitTrail( unit );
                        }

                        int recoilState = unit.state;
                        if( recoilState == 1 )
                        {
                            unit.recoil -= Engine.deltaTime * 300.0f;
                            if( unit.recoil < 25.0f )
                                unit.state = 2;
                        }
                        else if( recoilState == 2 )
                        {
                            unit.recoil = Engine.deltaTime * 20.0f + unit.recoil;
                            if( unit.recoil > 28.3f )
                            {
                                unit.state = 0;
                                unit.recoil = 28.3f;
                            }
                        }
                        break;
                    }
                    case 7:
                    {
                        int phase = unit.phase;
                        if( phase == 1 || phase == 3 )
                        {
                            unit.wheelSpin = Engine.deltaTime * 5.0f + unit.wheelSpin;
                            Effects.emitTrail( unit );
                        }

                        int recoilState = unit.state;
                        if( recoilState == 1 )
                        {
                            unit.recoil -= Engine.deltaTime * 300.0f;
                            if( unit.recoil < 35.0f )
                                unit.state = 2;
                        }
                        else if( recoilState == 2 )
                        {
                            unit.recoil = Engine.deltaTime * 20.0f + unit.recoil;
                            if( unit.recoil > 39.7f )
                            {
                                unit.state = 0;
                                unit.recoil = 39.7f;
                            }
                        }
                        break;
                    }
                    case 8:
                    {
                        int phase = unit.phase;
                        if( phase == 1 || phase == 3 )
                        {
                            // Category 8 spins its wheels the other way from categories 6 and 7.
                            unit.wheelSpin -= Engine.deltaTime * 2.5f;
                            Effects.emitTrail( unit );
                        }

                        int recoilState = unit.state;
                        if( recoilState == 1 )
                        {
                            unit.recoil -= Engine.deltaTime * 80.0f;
                            if( unit.recoil < 3.0f )
                                unit.state = 2;
                        }
                        else if( recoilState == 2 )
                        {
                            unit.recoil = Engine.deltaTime * 10.0f + unit.recoil;
                            if( unit.recoil > 4.3f )
                            {
                                unit.state = 0;
                                unit.recoil = 4.3f;
                            }
                        }
                        break;
                    }
                    case 9:
                    {
                        // In phase 7, recoil serves as a timer, emitting a burst every 0.02 s of
                        // smoothed time.
                        if( unit.phase == 7 )
                        {
                            float timer = unit.recoil + Engine.smoothedDelta;
                            unit.recoil = timer;
                            if( timer > 0.02f )
                            {
                                unit.recoil = timer - 0.02f;
                                Effects.spawnBurst( unit.position.x, unit.position.y, unit.position.z, 1 );
                            }
                        }
                        break;
                    }
                    case 10:
                    {
                        if( GameRenderer.gameState == 5 )
                        {
                            // The spin is wrapped at 2π so it stays small, and it advances only
                            // while a match scene is active.
                            float spin = Engine.deltaTime * 30.0f + unit.wheelSpin;
                            unit.wheelSpin = spin;
                            if( spin > 6.2832f )
                                unit.wheelSpin = spin - 6.2832f;
                        }

                        int recoilState = unit.state;
                        if( recoilState == 1 )
                        {
                            unit.recoil -= Engine.deltaTime * 250.0f;
                            if( unit.recoil < 16.0f )
                                unit.state = 2;
                        }
                        else if( recoilState == 2 )
                        {
                            unit.recoil = Engine.deltaTime * 20.0f + unit.recoil;
                            if( unit.recoil > 19.0f )
                            {
                                unit.state = 0;
                                unit.recoil = 19.0f;
                            }
                        }
                        break;
                    }
                    case 11:
                    {
                        int phase = unit.phase;
                        if( phase == 0 )
                            unit.animator.retarget( UnitView.robotIdlingClip, 0.3f );
                        else if( phase == 1 || phase == 3 )
                            unit.animator.retarget( UnitView.robotWalkingClip, 0.3f );
                        break;
                    }
                    default:
                        break;
                }

                // The y and z positions and the heading ease toward their curve samples through
                // smoothValue. Note that secondaryCurve drives y and primaryCurve drives z.
                Curve yCurve = unit.secondaryCurve;
                if( yCurve != null )
                    unit.position.y = unit.smoothValue( yCurve.sample( elapsedSeconds ), unit.position.y );

                Curve zCurve = unit.primaryCurve;
                if( zCurve != null )
                    unit.position.z = unit.smoothValue( zCurve.sample( elapsedSeconds ), unit.position.z );

                Curve headingCurve = unit.headingCurve;
                if( headingCurve != null )
                    unit.bodyAngle = unit.smoothValue( headingCurve.sample( elapsedSeconds ), unit.bodyAngle );

                Curve healthCurve = unit.healthCurve;
                if( healthCurve != null )
                {
                    // A drop of more than one point shows the health bar, except for type 5. The
                    // first time creates the bar and its backing, linked through next; later hits
                    // reset both elapsed values so the bar stays up longer.
                    float previousHealth = unit.health;
                    unit.health = healthCurve.sample( elapsedSeconds );

                    // Show the health bar when the unit loses more than one point
                    if( previousHealth - 1.0f > unit.health && unit.unitType != 5 )
                    {
                        EffectQuad back = unit.healthBarBack;
                        if( back == null )
                        {
                            EffectQuad bar = unit.healthBar = GameRenderer.effectPainter.addParticle( 1000.0f, 5, GameRenderer.barTexture );
                            float[] weights = bar.weights;
                            if( unit.teamId != current.state.id )
                            {
                                weights[ 1 ] = 1.0f;
                                weights[ 2 ] = 0;
                            }
                            else
                            {
                                weights[ 1 ] = 0;
                                weights[ 2 ] = 1.0f;
                            }
                            weights[ 3 ] = 0;

                            ( unit.healthBarBack = GameRenderer.effectPainter.addParticle( 0.0f, 1, GameRenderer.hpBackTexture ) ).end.set( 1.4f, 0.22f, 1.0f );
                            unit.healthBar.next = unit.healthBarBack;
                        }
                        else
                        {
                            back.elapsed = 0;
                            unit.healthBar.elapsed = 0;
                        }
                    }

                    // Health at or below 0 destroys the unit here, and from the next frame it
                    // takes the death branch above.
                    if( unit.health <= 0 )
                        unit.destroy();
                }

                // The backing follows the unit, raised by camDistance. Example: health ratio 0.5
                // gives the front an x offset of 0.235 and a width of 0.47. Both references drop
                // once the backing's time runs out.
                EffectQuad back = unit.healthBarBack;
                if( back != null )
                {
                    if( back.elapsed > back.duration )
                    {
                        unit.healthBarBack = null;
                        unit.healthBar = null;
                    }
                    else
                    {
                        back.start.copy( unit.position );
                        unit.healthBarBack.start.y += unit.camDistance;

                        float ratio = unit.health / unit.unitInfo.maxHealth;
                        if( ratio < 0 )
                            ratio = 0;

                        unit.healthBar.start.set( ( 1.0f - ratio ) * 0.47f, 0, 0 );
                        unit.healthBar.end.set( ratio * 0.94f, 0.8f, 1.0f );
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public static UnitView spawnEntity( boolean own, float x, float y, int side, int team, app.render.Sprite card )
    {
        // The new unit is added to entities at once, so findEntityById finds it within the same
        // frame. Callers pass the start z as y.
        UnitView unit = new UnitView();
        unit.init( own, x, y, side, team, card );
        entities.add( unit );
        return unit;
    }

    public static void shutdown()
    {
        // Tears down the match the way resetGame does in state 5, then builds menu 1 and sets
        // state 4, so updateFrame's in-match branch stops running.
        CardRenderer.dropFlaggedSprites( 32768 );

        CardRenderer.recycleBitmaps( CardRenderer.activeItems );

        GameFlow.releaseLayers();
        entities.clear();
        activeItems.clear();
        ((ArrayList)GameRenderer.effectPainter.target).clear();
        Effects.pool.clear();
        Effects.active.clear();
        Effects.queue.clear();

        IconCache.releaseAll();

        CardRenderer.buildMenu( 1 );

        GameRenderer.gameState = 4;
    }

    //----------------------------------------------------------------------------------------------
    public static void removeTriggers( int code, int id )
    {
        // Removes every match, not just the first, walking from the back so indices stay valid.
        for( int i = triggerList.size() - 1; i >= 0; i-- )
        {
            SpriteInfo info = triggerList.get( i );
            if( info.kind == code && info.row == id )
                triggerList.remove( i );
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void removeEvents( int code, int id )
    {
        // Removes every event whose state and phase both match, from the back.
        for( int i = events.size() - 1; i >= 0; i-- )
        {
            AnimState event = events.get( i );
            if( event.state == code && event.phase == id )
                events.remove( i );
        }
    }

    //----------------------------------------------------------------------------------------------
    public static int randomInRange( int min, int max )
    {
        // Both ends are inclusive. Example: 40 to 60 can return any of 21 values, and max at or
        // below min returns min.
        if( max <= min )
            return min;

        return min + (int)( Math.random() * ( max - min + 1 ) );
    }

    //----------------------------------------------------------------------------------------------
    public static String getRankName( int level )
    {
        // Levels 1 to 21 have their own string, and any other value, including 0, falls back to
        // rank 1.
        switch( level )
        {
            case  1: return Engine.activity.getString( R.string.rank_1  );
            case  2: return Engine.activity.getString( R.string.rank_2  );
            case  3: return Engine.activity.getString( R.string.rank_3  );
            case  4: return Engine.activity.getString( R.string.rank_4  );
            case  5: return Engine.activity.getString( R.string.rank_5  );
            case  6: return Engine.activity.getString( R.string.rank_6  );
            case  7: return Engine.activity.getString( R.string.rank_7  );
            case  8: return Engine.activity.getString( R.string.rank_8  );
            case  9: return Engine.activity.getString( R.string.rank_9  );
            case 10: return Engine.activity.getString( R.string.rank_10 );
            case 11: return Engine.activity.getString( R.string.rank_11 );
            case 12: return Engine.activity.getString( R.string.rank_12 );
            case 13: return Engine.activity.getString( R.string.rank_13 );
            case 14: return Engine.activity.getString( R.string.rank_14 );
            case 15: return Engine.activity.getString( R.string.rank_15 );
            case 16: return Engine.activity.getString( R.string.rank_16 );
            case 17: return Engine.activity.getString( R.string.rank_17 );
            case 18: return Engine.activity.getString( R.string.rank_18 );
            case 19: return Engine.activity.getString( R.string.rank_19 );
            case 20: return Engine.activity.getString( R.string.rank_20 );
            case 21: return Engine.activity.getString( R.string.rank_21 );
        }

        return Engine.activity.getString( R.string.rank_1 );
    }

    //----------------------------------------------------------------------------------------------
    public static String formatTime( long time )
    {
        // Turns milliseconds into "h : m : s" without zero padding, and minutes appear whenever
        // hours do. Example: 3725000 gives "1 : 2 : 5", while 59000 gives "59".
        long hours = time / 3600000L;
        String result = "";

        if( hours > 0 )
        {
            time -= 3600000L * hours;
            result = hours + " : ";
        }

        long minutes = time / 60000L;
        if( minutes > 0 || hours > 0 )
        {
            time -= 60000L * minutes;
            result = result + minutes + " : ";
        }

        return result + String.valueOf( time / 1000L );
    }

    public static void setRenderTarget( Painter target, boolean clear )
    {
        // withNormals takes the clear argument directly.
        drawState.index = 3;
        // A null target disables the slot. The static initializer instead starts at index 0,
        // disabled and withNormals.
        drawState.animated = ( target != null );
        drawState.child = target;
        drawState.withNormals = clear;
    }

    public static void setProgressOffset( Sprite sprite, Sprite reference, float value, int total, boolean left )
    {
        // The fill spans value/total of 0.715 of the reference width, clamped at 0 but not above.
        // Example: with width 0.7, value 50 and total 100, the length is about 0.25. It is
        // anchored 0.25 reference widths from the reference centre, toward the chosen edge.
        final float fullLength = reference.scaleX * .715f;
        final float length = value / total * fullLength;
        sprite.scaleX = length;

        if( sprite.scaleX < 0 )
            sprite.scaleX = 0;

        if( left )
            sprite.position.x = reference.position.x - 0.25f * reference.scaleX + sprite.scaleX * 0.5f;
        else
            sprite.position.x = reference.position.x + 0.25f * reference.scaleX - sprite.scaleX * 0.5f;

        sprite.updateTransform();
    }

    public static void positionSide( Sprite object, Sprite reference, float value, boolean left )
    {
        // Sized like setProgressOffset but with 0.68 and 0.255, and without a clamp at 0. Example:
        // with maxEnergy 10, value 5 and reference width 0.7, the length is 0.238.
        final float fullLength = reference.scaleX * 0.68f;
        // The full length is reached at maxEnergy. Callers cap the value at maxEnergy first.
        final float length = value / GameFlow.maxEnergy * fullLength;
        object.scaleX = length;

        if( left )
            object.position.x = reference.position.x - 0.255f * reference.scaleX + object.scaleX * 0.5f;
        else
            object.position.x = reference.position.x + 0.255f * reference.scaleX - object.scaleX * 0.5f;

        object.updateTransform();
    }

    public static int usedCapacity( ArrayList list )
    {
        // Example: cards with level 2 and count 3 plus level 1 and count 4 give 10, and an empty
        // list gives 0.
        int total = 0;
        for( int i = 0, size = list.size(); i < size; i++ )
        {
            app.render.Sprite item = (app.render.Sprite)list.get( i );
            // Every element must be a card (app.render.Sprite). Each one adds level times count.
            total += item.level * item.count;
        }

        return total;
    }

    // The low nibble and the remaining high bits hold two separate levels
    public static int adjustLevelPacked( int value, boolean lowField, boolean increase )
    {
        // Only the chosen field is adjusted and clamped; the low field stays within 2 to 3 and the
        // high within 1 to 3. Example: 35 (low 3, high 2) lowered in the low field gives 34, and
        // raised in the high field gives 51.
        int a = value & 15;
        int b = value >> 4;

        if( lowField )
        {
            if( increase )
            {
                a++;

                if( a > 3 )
                    a = 3;
            }
            else
            {
                a--;

                if( a < 2 )
                    a = 2;
            }
        }
        else
        {
            if( increase )
            {
                b++;

                if( b > 3 )
                    b = 3;
            }
            else
            {
                b--;

                if( b < 1 )
                    b = 1;
            }
        }

        return a + ( b << 4 );
    }

    public static app.render.Sprite findByName( ArrayList list, String name, int type )
    {
        // Returns the first card whose name equals name, with type 0 accepting any id. Each
        // element must be an app.render.Sprite with a non-null name.
        for( int i = 0, size = list.size(); i < size; i++ )
        {
            app.render.Sprite item = (app.render.Sprite)list.get( i );
            if( item.name.equals( name ) )
                if( type == 0 || type == item.id )
                    return item;
        }

        return null;
    }

    public static void clampCamera()
    {
        // The x range narrows as zoom grows. Example: zoom 12 allows ±11.27, and zoom 28.1 pins x
        // at 0.
        float limit = ( 28.1f - GameRenderer.zoom ) * 0.7f;

        if( GameRenderer.cameraTarget.x < -limit )
            GameRenderer.cameraTarget.x = -limit;

        if( GameRenderer.cameraTarget.x > limit )
            GameRenderer.cameraTarget.x = limit;

        // The z range grows as the camera zooms in. Example: with fieldHalfLength 30 and zoom 25, the
        // limit is 30 - 12.45 = 17.55. At zoom 12 it is 30 - 5.95 = 24.05.
        limit = ( ServerProtocol.mapInfo.fieldHalfLength ) - ( 14.0f - ( 28.1f - GameRenderer.zoom ) * 0.5f );

        if( GameRenderer.cameraTarget.z < -limit )
            GameRenderer.cameraTarget.z = -limit;

        if( GameRenderer.cameraTarget.z > limit )
            GameRenderer.cameraTarget.z = limit;
    }

    public static int indexOfById( int code, ArrayList list )
    {
        // Elements must be BackgroundState. A null list, or no match, returns -1.
        if( list != null )
            for( int i = 0, size = list.size(); i < size; i++ )
            {
                BackgroundState info = (BackgroundState)list.get( i );
                if( info.id == code )
                    return i;
            }

        return -1;
    }

    public static int squareWithOffset( int level )
    {
        // Example: level 4 gives 16 plus GameFlow.rankBase.
        return level * level + GameFlow.rankBase;
    }

    public static ArrayList listForType( int category )
    {
        // Categories 1 to 5 pick one of ServerProtocol's social lists, and anything else returns
        // null.
        switch( category )
        {
            case 1: return ServerProtocol.followingList;
            case 2: return ServerProtocol.followerList;
            case 3: return ServerProtocol.friendsList;
            case 4: return ServerProtocol.followRequestList;
            case 5: return ServerProtocol.friendRequestList;
        }

        return null;
    }

    public static UnitView findEntityById( int id )
    {
        final ArrayList<UnitView> list = entities;
        // Linear scan that returns the first unit with the id, or null.
        for( int i = 0, size = list.size(); i < size; i++ )
        {
            if( list.get( i ).entityId == id )
                return list.get( i );
        }

        return null;
    }

    public static boolean isPlacementClear()
    {
        // playerEntity must be non-null. Placement needs x within ±6.5 and findDeployableId to
        // return -1, and kind 10 passes once those hold.
        float x = playerEntity.position.x;
        if( !( x > 6.5f ) && !( x < -6.5f ) && CardRenderer.findDeployableId() == -1 )
        {
            UnitView placed = playerEntity;
            int kind = placed.unitInfo.kind;

            if( kind != 10 )
            {
                // Kind 5 must stay in its own half's deployment strip. Example: with fieldHalfLength 30
                // and deployZone 10, the leftSide player may use z from -20 to 0.
                if( kind == 5 )
                {
                    // Example: leftSide with fieldHalfLength 30 and deployZone 10 rejects z above
                    // 0 or below -20. The right side rejects z below 0 or above 20.
                    if( current.state.id == leftSide.id )
                    {
                        float z = placed.position.z;
                        if( z > 0 || z < GameFlow.deployZone - ServerProtocol.mapInfo.fieldHalfLength )
                            return false;
                    }
                    else
                    {
                        float z = placed.position.z;
                        if( z < 0 || z > ServerProtocol.mapInfo.fieldHalfLength - GameFlow.deployZone )
                            return false;
                    }
                }

                // Units of kind 11 need 5 units of x clearance from conflicting units, others 2,
                // and only the x gap is checked for these kinds.
                float space = playerEntity.unitInfo.kind == 11 ? 5.0f : 2.0f;

                ArrayList<UnitView> list = entities;
                for( int i = 0, size = list.size(); i < size; i++ )
                {
                    UnitView slot = list.get( i );

                    // Here current is still the static profile, because the local variable below
                    // shadows it only from its declaration onward within each pass.
                    if( current.state.id != slot.teamId )
                        continue;

                    UnitView current = playerEntity;

                    if( slot == current )
                        continue;

                    if( slot.health <= 0 )
                        continue;

                    // A placed kind 5 conflicts only with living kind 5 units of its own side
                    // within 3 units on the ground plane.
                    if( current.unitInfo.kind == 5 )
                    {
                        if( slot.unitInfo.kind == 5 )
                        {
                            Vec3 e = slot.position;
                            Vec3 f = current.position;

                            float dx = f.x - e.x;
                            float dz = f.z - e.z;

                            if( dz * dz + dx * dx < 9.0f )
                                return false;
                        }
                    }
                    else if( slot.unitInfo.kind != 5 && Math.abs( slot.position.x - current.position.x ) < space )
                    {
                        // A placed kind 11 conflicts only with another kind 11, and any other kind
                        // conflicts with every nearby unit except kind 11.
                        int placedKind = playerEntity.unitInfo.kind;
                        if( placedKind == 11 ? slot.unitInfo.kind == placedKind : slot.unitInfo.kind != 11 )
                            return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

}
