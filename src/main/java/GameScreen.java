/*
 * Runs one level of a side-scrolling action game on MIDP. update() is called once per frame: it
 * reads menu, help and game-over input, applies any pending mode, and runs that mode (free play,
 * scripted takedown, story text, hint text, or one of two SMS purchase prompts). It then steps
 * every actor, decays the guards' alert level, eases the charge gauge, slides the black panel bars
 * and moves the camera, and paint(Graphics) draws the result for the current mode. Most changes
 * are deferred: pendingMode, nextPanelState, nextAlertLevel and each actor's nextState are set
 * during one frame and applied at the start of the next, with -1 meaning nothing is pending.
 * Setting stage to -2 or above makes the next mode-0 frame call loadLevel, which saves progress
 * through GameState and rebuilds the WorldMap. Player, guards, items and effects are all Actor
 * records whose kind selects their update method, and their state rules share helpers for flags,
 * facing, effects, sight lines and alert.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Screen {
	/**
	 * The play area is copied from GameApp's view rectangle. The tile layer uses it minus 22
	 * pixels of height (see restoreCamera), and the bars, panels and touch regions are placed
	 * relative to it.
	 */
	private static final int areaX = GameApp.viewX, areaY = GameApp.viewY;
	private static final int areaWidth = GameApp.viewWidth, areaHeight = GameApp.viewHeight;
	/**
	 * 0 while playing, 1 while the in-game menu is open, 2 while the game-over prompt waits. Any
	 * value above 0 makes handleInput consume the whole frame.
	 */
	private byte state = 0;
	/**
	 * Requested level. The next mode-0 frame calls loadLevel whenever this is -2 or above, and
	 * loadLevel resets it to -10, which means nothing is pending. Negative requests show a story
	 * page instead of a map.
	 */
	private byte stage;
	/**
	 * Level currently loaded, or -1 before the first load. It is negative while a story page is
	 * shown, and after the -1 page it is forced to 0 and saved.
	 */
	private byte levelIndex = -1;
	/**
	 * Percent chance, set to 50 by loadLevel, that a guard with bit 64 facing the player counters
	 * on contact instead of taking the hit. It is compared against GameApp.randomRange(0, 100).
	 */
	private byte difficulty;
	/**
	 * 0 free play, 1 scripted takedown, 3 story text, 7 hint text, 8 purchase prompt before level
	 * 1, 9 purchase prompt to continue after losing all charge. Only modes 0 and 7 step the
	 * actors.
	 */
	private byte mode;
	/**
	 * Mode to switch to at the start of the next update, or -1 for none. It starts at 0, so the
	 * first frame enters free play, whose stage check can then load the first level.
	 */
	private byte pendingMode = 0;
	/**
	 * Frames since the last mode switch. playScriptStep keys every takedown keyframe off this
	 * count.
	 */
	private byte modeTicks;
	/**
	 * Guard alert level, 0 to 2. raiseAlert never lowers it. updateAlert lowers it one step after
	 * more than 50 frames, going through nextAlertLevel, where -1 means no change.
	 */
	public byte alertLevel = 0;
	public byte nextAlertLevel = 0;
	/**
	 * Frames since alertLevel last changed or was refreshed by raiseAlert.
	 */
	public int alertTicks;
	/**
	 * Continues drawn beside the gauge. One is spent to refill chargeTicks to 20 while standing, a
	 * variant 0 or 1 pickup adds one up to 9, and saveGame stores the count as value 1.
	 */
	private byte continuesLeft;
	/**
	 * Bit set that chooseAction tests to unlock the stronger takedowns. -1 has every bit set, so
	 * all of them are available.
	 */
	private int itemMask = -1;
	/**
	 * Every flag word that setFlagsOf or addFlagsOf writes to the player is first ANDed with this
	 * mask. -1 leaves the words unchanged.
	 */
	private int playerFlagMask = -1;
	/**
	 * Full-screen effect id and its remaining frames, set by setEffect and counted down by
	 * updateEffect. While the id is non-zero, paint swaps the tile layer for a flat fill.
	 */
	public byte effectId = 0;
	public byte effectTicks;
	/**
	 * 0 closed, 1 fully open, 2 closing, 3 opening. Changes are requested through nextPanelState,
	 * and updatePanel applies them at the start of its next run.
	 */
	private byte panelState;
	private byte nextPanelState = 0;
	private byte panelTicks;
	/**
	 * Thickness in pixels of each black bar. It moves 3 per frame between 0 and the first value of
	 * 38 or more.
	 */
	private byte panelOffset;
	private byte panelSide = 0;// 0 = top and bottom, 1 = left and right
	/**
	 * -1 when idle. Otherwise paint sees it count from 0 to 5, and the frame drawn around gauge
	 * slot flashIndex grows with it.
	 */
	private byte flashTicks = -1;
	private byte flashIndex;
	private Actor player;
	/**
	 * Charge on a 0 to 20 scale. Each hit in player state 20 costs one; at zero, or after falling
	 * off the map, it becomes -1.
	 */
	private byte chargeTicks;
	/**
	 * Filled width of the gauge in pixels. It starts at the width of gauge rectangle 0, and
	 * updateGauge eases it toward the current charge.
	 */
	private int gaugeValue;
	/**
	 * Takedown picked by chooseAction (12 to 19). It is copied into the target's vars[0], and
	 * playScriptStep uses it to choose the timeline.
	 */
	private byte actionId;
	/**
	 * Last grounded pixel position, recorded while the player has bit 16777216. respawn shifts it
	 * back into fixed point and moves the player there.
	 */
	private short savedX;
	private short savedY;
	/**
	 * While true, a copy of the player is added to group 6 each frame. updatePlayer overwrites it
	 * from bit 8192 every frame it runs, and takedown scripts set it directly in mode 1.
	 */
	private boolean showTrail;
	/**
	 * Result of the player's most recent stepActor call. Later checks in updatePlayer, including
	 * state 17, test it against masks such as 66, 114, 16 and 32.
	 */
	private int collisionFlags;
	private Actor targetActor;
	/**
	 * The charge gauge actor (template 5). Its hitbox rectangles give the bar (0), the flash and
	 * continue-button area (1) and the digit position (2).
	 */
	private Actor gaugeActor;
	/**
	 * Single reusable actor whose first hitbox rectangle overlapsSolid rewrites for each room
	 * test.
	 */
	private Actor probe;
	private WorldMap world;
	/**
	 * Layer-0 scroll saved by saveCamera when the menu opens or a level is cleared, and applied
	 * again by restoreCamera.
	 */
	private short savedMapX;
	private short savedMapY;
	/**
	 * When true, the next map load calls initSession, so continues and charge come back from
	 * stored values.
	 */
	private boolean needsInit = false;
	private Dialog dialog;
	public GameScreen2 menu;
	private Dialog messageDialog;
	/**
	 * Text and destination of the pending SMS. preparePurchase fills them and closeMessage clears
	 * them.
	 */
	private String smsCommand;
	private String smsNumber;
	/**
	 * Pixels the bottom ticker has moved since the last map load. paintIntro advances it, not
	 * update.
	 */
	private int introScroll;
	private String introText;
	private int introTextWidth;

	/**
	 * Builds the world and the 1x1 probe, reads the starting level from GameState value 0 and
	 * resets the session. It then sets needsInit again, so the first map load repeats initSession,
	 * and reads the ticker text once.
	 */
	public GameScreen() {
		GameApp.showHelp = false;
		world = new WorldMap();
		stage = GameState.getValue(0);
		probe = new Actor();
		probe.hitbox = new Hitbox();
		probe.hitbox.setPart(0, 1, new byte[] { 0, 0, 1, 1 });
		probe.hitbox.setPart(0, 2, new byte[] { 0, 0, 1, 1 });
		initSession();
		needsInit = true;
		loadIntro();
	}

	public final void setMenuState(int value) {
		if (menu != null) {
			menu.setState(value);
		}
	}

	/**
	 * Writes continues, the current level and the highest level reached into GameState values 1, 0
	 * and 2, and calls GameState.save(1) only when commit is true. Example: levelIndex 3 with a
	 * stored best of 5 leaves value 2 at 5.
	 */
	private void saveGame(boolean commit) {
		GameState.setValue(1, continuesLeft);
		GameState.setValue(0, levelIndex);
		GameState.setValue(2, Math.max(levelIndex, GameState.getValue(2)));
		if (commit) {
			GameState.save(1);
		}
	}

	/**
	 * GameState.reset(1) restores stored values, so continuesLeft is read back from value 1. Any
	 * pending alert change is dropped and the charge is refilled to 20.
	 */
	private void initSession() {
		GameState.reset(1);
		continuesLeft = GameState.getValue(1);
		nextAlertLevel = 0;
		chargeTicks = 20;
		needsInit = false;
	}

	public final void updateMenu() {
		if (menu != null) {
			menu.updateInfoText();
		}
	}

	/**
	 * Saves the camera before the map is replaced, then drops the player and gauge and closes the
	 * bars at once (offset 0, state 0), so nothing from the old level is drawn until loadLevel
	 * sets it up again.
	 */
	private final void clearLevel() {
		saveCamera();
		gaugeActor = null;
		player = null;
		showTrail = false;
		panelOffset = 0;
		panelState = 0;
	}

	/**
	 * Always returns false, so mode 0 never stops at this check.
	 */
	private static boolean isLocked() {
		return false;
	}

	/**
	 * Rebuilds the layers, then gives layer 0 the play area's size less 22 pixels of height at the
	 * area's top-left corner, and moves its scroll back to the saved map position.
	 */
	private final void restoreCamera() {
		world.resetLayers();
		world.layers[0].resize(areaWidth, areaHeight - 22);
		world.layers[0].place(areaX, areaY);
		world.layers[0].restore(savedMapX, savedMapY);
	}

	/**
	 * With no layers the save is skipped and the earlier saved scroll stays. flushLayers runs only
	 * after mapX and mapY are read.
	 */
	private final void saveCamera() {
		if (world.layers.length > 0) {
			savedMapX = world.layers[0].mapX;
			savedMapY = world.layers[0].mapY;
			world.flushLayers();
		}
	}

	/**
	 * Moves the request from stage into levelIndex and marks it handled with -10. A negative index
	 * shows a story page in mode 3. Otherwise the level's map is loaded, the player (first actor
	 * of group 2) is put in state 0, the gauge is placed at the bottom centre, the camera is
	 * snapped ahead of the player and every actor gets one update.
	 */
	private final void loadLevel() {
		GameState.clear();
		clearLevel();
		levelIndex = stage;
		stage = -10;
		// The story page comes from scripts.pak entry levelIndex + 2. Example: -1 reads entry 1
		// and -2 reads entry 0.
		if (levelIndex < 0) {
			world.loadLayer(0);
			dialog = new Dialog(2, areaWidth - 20, areaHeight - 10, -1, 0, 0, 0);
			dialog.setText(GameApp.readText(GameApp.readEntry("/scripts.pak", levelIndex + 2)));
			mode = 3;
			// After the -1 page the saved level becomes 0. When that page ends, mode 3 goes to
			// screen 2, because it loads level 0 only when levelIndex is -2.
			if (levelIndex == -1) {
				levelIndex = 0;
				saveGame(true);
			}
			GameState.setDelay(100);
		} else {
			saveGame(true);
			difficulty = 50;
			world.showLayer(world.loadLayer(levelIndex));
			player = world.groups[2][0];
			if (player != null) {
				player.nextState = 0;
			}
			// The constructor and the restart paths set needsInit, so a restarted session takes
			// continues and charge from stored values here. The charge is refilled below in any
			// case.
			if (needsInit) {
				initSession();
			}
			chargeTicks = 20;
			gaugeActor = world.templates[5];
			if (gaugeActor != null) {
				// Position in fixed point with 8 fractional bits: the area's horizontal centre and
				// its bottom edge, each shifted left by 8.
				gaugeActor.setPos(areaX + (areaWidth >> 1) << 8, areaY + areaHeight << 8);
				gaugeValue = gaugeActor.hitbox.rectWidth(0);
			}
			restoreCamera();
			// Same target that update's follow uses: a quarter of the area width ahead in the
			// facing direction (facing 2 looks toward larger x) and one tile above the player.
			world.layers[0].snap(player.x + (player.facing == 2 ? (areaWidth >> 2) : -(areaWidth >> 2)),
					player.y - world.tileHeight);
			// One pass over all actors lets state-0 entry actions, such as the player's drop onto
			// the floor, run before the first frame is drawn.
			updateEntities();
			resetIntroScroll();
		}
	}

	/**
	 * Returns true when the frame's input went to the menu, the game-over prompt or help, and
	 * update then does nothing else. With state above 0 it always returns true. In play it checks
	 * the help toggle, then the menu opener: held(65536) or the 16x16 square at the area's
	 * bottom-left.
	 */
	private final boolean handleInput() {
		if (state > 0) {
			GameApp.showHelp = false;
			switch (state) {
			case 1: {
				int choice = -1;
				// held(131072) on row 1 of a menu in state 0 closes it the same way as choice 14,
				// and processInput is skipped that frame.
				if (GameState.held(131072) && menu.currentRow == 1 && menu.state == 0) {
					state = 0;
					menu = null;
					restoreCamera();
				} else {
					choice = menu.processInput();
				}
				// 14 resumes and restores the camera saved when the menu opened, and 15 leaves for
				// screen 2. 16 restarts: the session is reset from storage, stage is read again
				// from value 0, and pendingMode 0 lets the next frame load it.
				if (choice == 14) {
					state = 0;
					menu = null;
					restoreCamera();
				} else if (choice == 15) {
					state = 0;
					GameState.setScreen((byte) 2);
				} else if (choice == 16) {
					GameState.setNext(0);
					state = 0;
					menu = null;
					GameState.reset(1);
					stage = GameState.getValue(0);
					pendingMode = 0;
					needsInit = true;
				}
				return true;
			}
			// Game-over prompt, active only once the bars are fully open. The left button
			// (held(65536) or the bottom-left 28x16 area) continues: level 0 restarts with no
			// purchase prompt, and other levels open purchase kind 1, or respawn at once when
			// nothing is left to pay. The right button leaves for screen 2.
			case 2:
				if (panelState == 1) {
					if (GameState.held(65536) || GameState.inRect(areaX, areaY + areaHeight - 16, 28, 16)) {
						state = 0;
						if (levelIndex != 0) {
							if (preparePurchase(1)) {
								pendingMode = 9;
							} else {
								respawn(player);
							}
						} else {
							GameState.reset(1);
							stage = GameState.getValue(0);
							GameState.setNext(0);
							needsInit = true;
						}
					} else if (GameState.held(131072)
							|| GameState.inRect(areaX + areaWidth - 28, areaY + areaHeight - 16, 28, 16)) {
						GameState.setScreen((byte) 2);
					}
				}
				return true;
			}
		} else {
			// While help is shown only the right-hand region closes it, and the frame is consumed
			// either way.
			if (GameApp.showHelp) {
				if (GameState.held(131072)
						|| GameState.inRect(areaX + areaWidth - 28, areaY + areaHeight - 16, 28, 16)) {
					GameApp.showHelp = false;
				}
				return true;
			}
			// held(131072) during play opens help instead of acting on the player.
			if (GameState.held(131072)) {
				GameApp.showHelp = true;
				return true;
			}
			// Opening the menu saves the camera first, because restoreCamera restores it when the
			// menu closes.
			if (GameState.held(65536) || GameState.inRect(areaX, areaY + areaHeight - 16, 16, 16)) {
				saveCamera();
				state = 1;
				menu = new GameScreen2(false);
				GameState.goTo(-2);
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the player back at the last recorded grounded spot and starts closing the bars. When no
	 * group-1 actor outside state 5 is within 5 tiles horizontally and 3 vertically, the player
	 * just stands (state 1). Otherwise it re-enters in state 31 with bit 131072, the same entry
	 * state 23 uses, so contact with those nearby actors counts as the player's burst hitting
	 * them.
	 */
	private void respawn(Actor actor) {
		pendingMode = 0;
		state = 0;
		GameApp.showHelp = false;
		panelState = 2;
		chargeTicks = 20;
		boolean nearby = false;
		for (int i = world.groups[1].length - 1; i >= 0; i--) {
			Actor other = world.groups[1][i];
			if (other.state != 5 && Math.abs(other.x - actor.x) <= 5 * world.tileWidth
					&& Math.abs(other.y - actor.y) <= 3 * world.tileHeight) {
				nearby = true;
				break;
			}
		}
		actor.setPos(savedX << 8, savedY << 8);
		if (!nearby) {
			actor.nextState = 1;
			return;
		}
		actor.nextState = 31;
		addFlagsOf(actor, 131072);
		spawnEffectAt(0, actor.px, actor.py - 5120, 0);
		spawnEffectAt(0, actor.px, actor.py - 5120, 2);
		actor.delay = 4;
		setEffect(1, 4);
	}

	public final void update() {
		// Modes 8 and 9 read their own dialog input, so menu, help and game-over handling is
		// skipped for them.
		if (mode != 9 && mode != 8) {
			if (handleInput()) {
				return;
			}
		}

		// With showTrail on, a copy of the player is queued in group 6, and kind -1 makes
		// updateEntities skip it. At 4 copies the oldest (index 0) is removed first. With
		// showTrail off, one copy is removed per frame until the group is empty.
		if (showTrail) {
			Actor trail = player.acquire();
			trail.kind = -1;
			trail.lifetime--;
			if (world.groups[6].length >= 4) {
				world.removeAt(6, 0);
			}
			world.addActor(6, trail);
		} else if (world.groups[6].length > 0) {
			world.removeAt(6, 0);
		}

		for (int i = world.groups[6].length - 1; i >= 0; --i) {
			// Index 0 is always hidden. The rest alternate by age, with the pattern flipped by
			// showTrail.
			boolean shown = i != 0
					&& (GameApp.hasFlag(world.groups[6].length - i, 1) ? showTrail : !showTrail);
			world.groups[6][i].flipped = !shown;
		}

		updateEffect();

		// Counts up from 0 and returns to -1 once it passes 5, so paint draws six growth steps.
		if (flashTicks >= 0) {
			flashTicks++;
			if (flashTicks > 5) {
				flashTicks = -1;
			}
		}

		// A mode requested during a frame takes effect here on the next frame, with modeTicks
		// restarting at 0.
		if (pendingMode != -1) {
			mode = pendingMode;
			pendingMode = -1;
			modeTicks = 0;
			switch (mode) {
			case 0:
				dialog = null;
				break;
			// Starts a takedown. The player is stopped and placed at the target's px, with its
			// hitbox bottom on the target's hitbox bottom (target y plus rectangle 0 offset and
			// height, minus the player's), converted to fixed point. State -1 matches none of
			// updatePlayer's branches.
			case 1:
				showTrail = false;
				player.lifetime = 4;
				player.vx = 0;
				player.vy = 0;
				player.setPos(targetActor.px, targetActor.y + targetActor.hitbox.rectHeight(0) + targetActor.hitbox.rectY(0)
						- player.hitbox.rectHeight(0) - player.hitbox.rectY(0) << 8);
				player.setAnim(actionId, 0);
				player.state = -1;
				player.delay = 0;
				targetActor.vx = 0;
				targetActor.vy = 0;
				// Because clearFlagsOf ANDs with the complement, -513 keeps only bit 512 of the
				// target; bit 256 is added after.
				clearFlagsOf(targetActor, -513);
				addFlagsOf(targetActor, 256);
				break;
			case 7:
				nextPanelState = 3;
				break;
			}
		}

		switch (mode) {
		case 0:
			targetActor = null;
			// Any stage of -2 or above is a load request, and loadLevel resets stage, so this
			// fires once per request.
			if (stage >= -2) {
				loadLevel();
				return;
			}
			if (isLocked()) {
				return;
			}
			// actionId is assigned inside the condition. Takedowns are not allowed at full alert
			// (alertLevel 2).
			if (alertLevel != 2 && GameState.held(262176) && (actionId = chooseAction()) != -1) {
				pendingMode = 1;
				nextPanelState = 3;
				// At y 80 or less the bars come in from the left and right instead of top and
				// bottom. updatePanel sets panelSide back to 0 once they have closed.
				if (player.y <= 80) {
					panelSide = 1;
				}
				// Bit 512 on the target and actionId in its vars[0] mark it for the takedown that
				// starts next frame.
				addFlagsOf(targetActor, 512);
				targetActor.vars[0] = actionId;
				return;
			}
			break;
		case 1:
			for (int i = world.groups[7].length - 1; i >= 0; --i) {
				updateExit(world.groups[7][i]);
			}
			// updatePlayer does not run in this mode, so delay is decremented here every frame.
			// The takedown ends once delay is at or below 0 and player.isDone() is true, at which
			// point the player falls into state 27 and the target goes to state 5. Example: delay
			// 12 set at tick 1 reaches 0 at tick 13.
			if (--player.delay <= 0 && modeTicks > 0 && player.isDone()) {
				player.nextState = 27;
				pendingMode = 0;
				nextPanelState = 2;
				targetActor.nextState = 5;
			}
			playScriptStep();
			break;
		case 3:
			// A story page closes when its dialog finishes or on held(1). Only the -2 page leads
			// into level 0; the others leave for screen 2.
			if (dialog.isFinished() || GameState.held(1)) {
				GameState.goTo(-2);
				if (levelIndex == -2) {
					GameState.setNext(0);
					stage = 0;
					pendingMode = 0;
				} else {
					GameState.setScreen((byte) 2);
				}
			}
			break;
		case 7:
			if (panelState == 1 && dialog.isFinished()) {
				nextPanelState = 2;
				pendingMode = 0;
			}
			// Input is cleared before the actors update, so during a hint they read no input. Play
			// resumes once the dialog has finished with the bars open.
			GameState.clearInput();
			break;
		case 8: {
			int choice;
			// A confirmed purchase bumps the kind-0 count and saves it. Once nothing more is owed,
			// the level is scored and play resumes. A score of 25 for level 5 and 15 otherwise is
			// written to vars[4 + levelIndex].
			if ((choice = getMessageChoice()) == 1) {
				GameState.vars[2]++;
				GameState.save(0);
				if (!preparePurchase(0)) {
					pendingMode = 0;
					int score = (levelIndex == 5) ? 25 : 15;
					GameState.vars[4 + levelIndex] = (byte) score;
					GameState.save(0);
					new ScoreForm(0, levelIndex, score).showForm();
					closeMessage();
				}
			} else if (choice == 2) {
				// Cancel drops the level 1 request and moves the player one tile toward smaller x.
				stage = -10;
				pendingMode = 0;
				player.setPos(player.x - world.tileWidth << 8, player.y << 8);
				closeMessage();
			}
			GameApp.showHelp = false;
			break;
		}
		// Purchase offer after losing all charge. Confirm respawns the player.
		// Cancel resets the session from the saved slot and reloads the saved level.
		case 9: {
			// clearInput after getMessageChoice drops the press in every case, including confirm
			// and cancel.
			int choice = getMessageChoice();
			GameState.clearInput();
			switch (choice) {
			case 1:
				GameState.vars[3]++;
				GameState.save(0);
				respawn(player);
				closeMessage();
				break;
			case 2:
				state = 0;
				GameState.reset(1);
				stage = GameState.getValue(0);
				GameState.setNext(0);
				needsInit = true;
				pendingMode = 0;
				closeMessage();
				return;
			default:
				break;
			}
			break;
		}
		}

		// Actors, alert and gauge advance only outside modes 1, 3, 8 and 9. The bar and camera
		// steps below run whenever update gets this far.
		if (mode != 1 && mode != 3 && mode != 8 && mode != 9) {
			updateEntities();
			updateAlert();
			updateGauge();
		}

		updatePanel();
		modeTicks++;
		if (player != null) {
			// Pending scroll steps on layer 0 come before following. Mode 1 keeps the player lower
			// in the view (target 3 tiles above it), state 26 snaps to the hint actor placed by
			// that state, and otherwise the camera leads by a quarter of the area width in the
			// facing direction.
			if (world.layers[0].pending.length > 0) {
				world.layers[0].update();
			} else {
				if (mode == 1) {
					world.layers[0].follow(player.x, player.y - world.tileHeight * 3);
				} else if (player.state == 26) {
					world.layers[0].snap(world.templates[1].x, world.templates[1].y);
				} else {
					world.layers[0].follow(player.x + (player.facing == 2 ? (areaWidth >> 2) : -(areaWidth >> 2)), player.y - world.tileHeight);
				}
			}
		}
	}

	/**
	 * Draws the map, story text or purchase screen for the current mode. Then come the bars, the
	 * hint panel, the gauge, and either the help overlay or the menu and game-over overlay, and
	 * finally the ticker in mode 0.
	 */
	public final void paint(Graphics g) {
		GameState.fillScreen(g, -16777216);
		switch (mode) {
		case 1:
			if (world.layers != null && world.layers.length > 0) {
				MapLayer layer = world.layers[0];
				if (effectId == 0) {
					world.paint(g);
					break;
				}
				// During an effect the actor groups are swapped for a copy that holds only groups
				// 1, 2 and 7, and the tile layer is hidden, so a flat fill replaces the
				// background. In mode 1 group 1 holds only the takedown target. The original
				// groups and the layer's visibility are restored right after.
				Actor[][] groups = world.groups;
				world.groups = new Actor[10][0];
				world.groups[1] = new Actor[] { targetActor };
				world.groups[2] = groups[2];
				world.groups[7] = groups[7];
				// The fill is -1 for effect 2, for effect 3 while 2 ticks remain, and for effect 4
				// on even ticks; every other case uses -16777216. Example: setEffect(3, 2) gives
				// one -1 frame, then two -16777216 frames before updateEffect clears it.
				GameApp.fillRect(g, layer.x, layer.y, layer.viewWidth, layer.viewHeight,
						effectId != 2 && (effectId != 3 || effectTicks != 2) && (effectId != 4 || effectTicks % 2 != 0) ? -16777216 : -1);
				world.layers[0].visible = false;
				world.paint(g);
				world.layers[0].visible = true;
				world.groups = groups;
			}
			break;
		case 3:
			dialog.draw(g, areaX + 10, areaY + 5);
			break;
		case 8:
		case 9:
			GameApp.fillRect(g, 0, 0, GameApp.screenWidth, GameApp.screenHeight, -1);
			GameApp.fillFrame(g, 1, 1, GameApp.screenWidth - 2, GameApp.screenHeight - 2, 1, -1);
			paintMessage(g);
			break;
		default:
			if (world.layers != null && world.layers.length > 0) {
				MapLayer layer = world.layers[0];
				if (effectId == 0) {
					world.paint(g);
					break;
				}
				// Same flat-fill drawing as mode 1, but all of group 1 stays visible.
				Actor[][] groups = world.groups;
				world.groups = new Actor[10][0];
				world.groups[1] = groups[1];
				world.groups[2] = groups[2];
				world.groups[7] = groups[7];
				GameApp.fillRect(g, layer.x, layer.y, layer.viewWidth, layer.viewHeight,
						effectId != 2 && (effectId != 3 || effectTicks != 2) && (effectId != 4 || effectTicks % 2 != 0) ? -16777216 : -1);
				world.layers[0].visible = false;
				world.paint(g);
				world.layers[0].visible = true;
				world.groups = groups;
			}
			break;
		}

		// The bars cover panelOffset pixels at the top and bottom, or at the left and right when
		// panelSide is 1. Purchase screens never show them.
		if (mode != 9 && mode != 8) {
			if (panelSide == 0) {
				GameApp.fillRect(g, areaX, areaY, areaWidth, panelOffset, -16777216);
				GameApp.fillRect(g, areaX, areaY + areaHeight - panelOffset, areaWidth, panelOffset, -16777216);
			} else {
				GameApp.fillRect(g, areaX, areaY, panelOffset, areaHeight, -16777216);
				GameApp.fillRect(g, areaX + areaWidth - panelOffset, areaY, panelOffset, areaHeight, -16777216);
			}
		}

		// Once the bars are fully open in a hint, template 15's sprite frames 0 and 1 draw the
		// panel inside the 38-pixel bottom bar, with the dialog on top.
		if (mode == 7 && panelState == 1) {
			world.templates[15].sprite.draw(g, 0, areaX, areaY + areaHeight - 38, areaWidth, world.templates[15].sprite.height(0), 0);
			world.templates[15].sprite.draw(g, 0, areaX, areaY + areaHeight - world.templates[15].sprite.height(0), areaWidth, world.templates[15].sprite.height(0), 1);
			world.templates[15].sprite.draw(g, 1, areaX, areaY + areaHeight - 38);
			world.templates[15].sprite.draw(g, 1, areaX + areaWidth - world.templates[15].sprite.width(1), areaY + areaHeight - 38, 2);
			dialog.draw(g, areaX + 10, areaY + areaHeight - (38 + dialog.height >> 1));
		}

		if (gaugeActor != null && mode != 9 && mode != 8) {// charge bar
			gaugeActor.paint(g, 0, 0);
			if (gaugeValue > 0) {
				// The bar image is the first frame of gauge animation 1, and & 0xff reads that
				// frame index as unsigned. drawGauge crops the image to gaugeValue pixels at the
				// rectangle-0 position.
				byte frame = gaugeActor.frameIds[gaugeActor.frames[gaugeActor.anims[1][0] & 0xff][0]];
				GameApp.drawGauge(g, gaugeActor.sprite.image(frame),
						0, 0, gaugeValue, gaugeActor.sprite.height(frame),
						gaugeActor.x + gaugeActor.hitbox.rectX(0),
						gaugeActor.y + gaugeActor.hitbox.rectY(0));
			}

			// continuesLeft is drawn at rectangle 2 with template 2's digit sprite, whose first
			// character is '0'.
			GameApp.drawText(g, world.templates[2].sprite, '0',
					1, "" + continuesLeft, gaugeActor.x + gaugeActor.hitbox.rectX(2),
					gaugeActor.y + gaugeActor.hitbox.rectY(2), 0, 0, 40);
			// The flash frame sits on rectangle 1, shifted 20 pixels per flashIndex, and grows by
			// one pixel on every side per tick.
			if (flashTicks >= 0) {
				GameApp.fillFrame(g, gaugeActor.x + gaugeActor.hitbox.rectX(1) + flashIndex * 20 - flashTicks,
						gaugeActor.y + gaugeActor.hitbox.rectY(1) - flashTicks,
						gaugeActor.hitbox.rectWidth(1) + (flashTicks << 1),
						gaugeActor.hitbox.rectHeight(1) + (flashTicks << 1), 1, -256);
			}
		}

		// The help overlay returns early, so the menu, the game-over overlay and the ticker are
		// not drawn under it.
		if (GameApp.showHelp && mode != 9 && mode != 8) {
			world.templates[3].sprite.paintRow(g, 1, areaX + 1, areaY, areaWidth - 2, areaHeight - 1, 0, 40);
			return;
		}
		if (state > 0) {
			switch (state) {
			case 1:
				menu.paint(g);
				break;
			case 2:
				if (panelState == 1) {
					world.templates[3].sprite.paintRow(g, 1, areaX + 1, areaY, areaWidth - 2, areaHeight - 1, 0, 36);
					world.templates[3].sprite.paintRow(g, 0, areaX + 1, areaY, areaWidth - 2, areaHeight - 1, 0, 40);
				}
				break;
			}
		}
		if (mode == 0) {
			paintIntro(g);
		}
	}

	/**
	 * One player frame. While delay is positive it only counts down. Otherwise a pending nextState
	 * is applied with its entry actions (animation, velocity, flag word), the current state's
	 * rules run, and then checks shared by every state run. Bits of flags[0] decide which shared
	 * checks apply: 512 lets a jump start, 2 allows a grab, 32768 reacts to a release of 262176,
	 * 256 adds gravity, 8192 drives showTrail, 131072 skips the hazard test, 1024, 2048 and 16384
	 * react to collision results, and 16777216 records the respawn point.
	 */
	private final void updatePlayer() {
		if (player.delay > 0) {
			player.delay--;
			return;
		}
		// Entry actions run once per state change, with stateTicks reset to 0. A state requested
		// inside an entry action, such as 0 handing over to 27, starts on the next frame.
		if (player.nextState != -1) {
			player.state = player.nextState;
			player.nextState = -1;
			player.stateTicks = 0;
			switch (player.state) {
			// One stepActor call at vy 4096 (16 pixels) moves the player down until something
			// stops it, then the player hands over to state 27.
			case 0:
				player.vx = 0;
				player.vy = 4096;
				world.stepActor(player, -1, true);
				player.nextState = 27;
				break;
			case 1:
				player.vars[0] &= ~1;
				player.vx = 0;
				player.setAnim(0);
				setFlagsOf(player, 21600012);
				break;
			case 2:
				player.setAnim(1);
				player.vy = -3328;
				setFlagsOf(player, 20749);
				break;
			case 3:
				setFlagsOf(player, 0);
				player.vx = 0;
				player.vy = 0;
				player.setAnim(2, 1);
				break;
			case 4:
				player.setAnim(3);
				player.vx = 0;
				setFlagsOf(player, 529424);
				break;
			case 5:
				player.vars[0] &= ~2;
				player.setAnim(5, 0);
				player.vx = 0;
				player.vy = 0;
				setFlagsOf(player, 6400);
				break;
			case 6:
				setFlagsOf(player, 7424);
				player.setAnim(5, 0);
				break;
			case 7:
				player.vars[0] &= ~2;
				player.setAnim(6);
				setFlagsOf(player, 5377);
				break;
			case 9:
				player.setAnim(7);
				setFlagsOf(player, 16385);
				break;
			case 11:
				player.vars[0] &= ~2;
				player.setAnim(9, 0);
				player.vy = 0;
				setFlagsOf(player, 18432);
				break;
			case 14:
				player.setAnim(20);
				setFlagsOf(player, 0);
				break;
			case 15:
				setFlagsOf(player, 4195584);
				player.vx = facingSpeed(-4096);
				break;
			case 16:
				setFlagsOf(player, 0);
				player.vx = 0;
				player.setAnim(29, 0);
				break;
			case 17:
				setFlagsOf(player, 2228480);
				player.setAnim(11);
				player.vx = facingSpeed(-FixedMath.fromInt(4));
				player.vy = -FixedMath.fromInt(8);
				nextPanelState = 3;
				break;
			case 18:
				setFlagsOf(player, 64);
				player.vx = 0;
				player.setAnim(30, 0);
				break;
			case 20:
				// A hit in state 20 costs one charge tick. At zero, chargeTicks becomes -1 and the
				// player gets flag 2097152, which makes canSeePlayer and raiseAlert ignore the
				// player. The player then enters state 17.
				player.vy = Math.min(-1024, player.vy);
				setFacingSpeed(player, Math.min(-256, -Math.abs(player.vx)));
				player.vars[0] &= ~2;
				setFlagsOf(player, 4325632);
				player.lifetime = 4;
				player.setAnim(11);
				if (world.collides(player, 0, 1, true)) {
					player.setAnim(3);
					spawnEffectAt(5, player.px, player.py - 5120, Actor.combine(player.mirror, 2));
				} else {
					spawnEffectAt(5, player.px, player.py - 7168, player.mirror);
				}
				chargeTicks--;
				if (chargeTicks <= 0) {
					chargeTicks = -1;
					addFlagsOf(player, 2097152);
					player.nextState = 17;
					return;
				}
				break;
			case 21:
				player.lifetime = 4;
				player.setAnim(21);
				setFlagsOf(player, 21534476);
				break;
			case 22:
				player.setAnim(22);
				setFlagsOf(player, 0);
				break;
			case 23:
				setFlagsOf(player, 4326656);
				player.vx = facingSpeed(-4096);
				player.setAnim(24);
				spawnEffectAt(9, player.px + facingSpeed(1280), player.py - 7680, player.mirror);
				break;
			case 24:
				setFlagsOf(player, 266240);
				player.setAnim(25);
				player.vx = 0;
				break;
			// Places the hint actor (template 1) at the centre of the visible map, using the
			// smaller of map size and view size on each axis, and adds it to group 4. While the
			// player stays in state 26, update snaps the camera to it.
			case 26: {
				setFlagsOf(player, 0);
				player.vx = 0;
				Actor hint = world.templates[1];
				hint.setPos(
						world.layers[0].mapX
								+ (Math.min(world.mapWidth,
										world.layers[0].viewWidth) >> 1) << 8,
						world.layers[0].mapY
								+ (Math.min(world.mapHeight,
										world.layers[0].viewHeight) >> 1) << 8);
				world.addActor(4, hint);
				if (player.variant == 3 || player.variant == 4) {
					player.setAnim(3);
				} else {
					player.setAnim(0);
				}
				break;
			}
			case 27:
				player.setAnim(2);
				setFlagsOf(player, 22797);
				break;
			case 28:
				setFlagsOf(player, 0);
				player.vx = 0;
				player.vy = 0;
				break;
			case 29:
				setFlagsOf(player, 132352);
				player.setAnim(28);
				player.vx = facingSpeed(1280);
				break;
			case 30:
				clearFlagsOf(player, -131073);
				addFlagsOf(player, 1408);
				player.vx = 0;
				player.setAnim(31, 0);
				break;
			case 31:
				showTrail = true;
				clearFlagsOf(player, -131073);
				addFlagsOf(player, 9472);
				player.vx = 0;
				// Animation 32 replaces 31 when the burst carries bit 131072.
				player.setAnim(GameApp.hasFlag(player.flags[0], 131072) ? 32 : 31, 0);
				break;
			default:
				break;
			}
		}

		// Per-frame rules of the current state. Most only set nextState, so the change lands on
		// the next frame.
		switch (player.state) {
		case 1:
			player.animate();
			// pressed(49232) takes priority over held(8448), which takes priority over the climb
			// test (262176 input with a collision of type 4).
			if (GameState.pressed(49232)) {
				player.nextState = 21;
			} else if (GameState.held(8448)) {
				player.nextState = 4;
			} else if (GameState.held(262176) && world.collides(player, 4, 1, false)) {
				player.nextState = 9;
				clearFlagsOf(player, 32768);
			}
			applyMoveInput(0);
			break;
		case 2:
			if (player.isDone() && player.vy >= 0) {
				player.nextState = 27;
				addFlagsOf(player, 2);
			}
			if (GameState.held(262176) && GameApp.hasFlag(player.flags[0], 1) && world.collides(player, 4, 1, false)) {
				player.nextState = 11;
				clearFlagsOf(player, 256);
				clearFlagsOf(player, 2);
			} else {
				applyMoveInput(1024);
			}
			if (GameApp.hasFlag(player.vars[0], 1)) {
				if (player.vy >= -2048) {
					player.setAnim(27);
				}
				player.vx = facingSpeed(1024);
			}
			break;
		case 3:
			player.vy += 512;
			world.stepActor(player, -1, false);
			if (player.vy == 0) {
				player.setAnim(12, 9);
				player.nextState = 28;
			}
			break;
		case 4:
			if (GameState.pressed(player.facing == 2 ? 32832 : 16400)
					&& GameApp.hasFlag(player.flags[0], 16)) {
				player.nextState = 29;
			} else if (GameState.held(4100)) {
				player.setAnim(0);
				if (!world.collides(player, 0, 3, true)) {
					player.nextState = 1;
				}
				player.setAnim(3);
			} else if (GameState.held(8448)) {
				player.y++;
				if (world.collides(player, 1, 1, false)) {
					player.y--;
				} else {
					player.py += 256;
					player.nextState = 27;
				}
			}
			applyMoveInput(0);
			break;
		case 5:
			applyMoveInput(0);
			if (GameState.pressed(49232)) {
				player.nextState = 6;
			}
			if (GameState.held(8448)) {
				player.nudge(0, 256);
				player.nextState = 27;
				break;
			}
			if (GameState.held(100667406)) {
				player.nextState = 22;
			}
			break;
		// Twelve-frame stride: speed 512 on cycle frames 0 and 9, 1280 on frame 6, 0 on the rest,
		// with animation steps on frames 0, 3, 6 and 9. Example: stateTicks 18 is frame 6 of its
		// cycle, so vx becomes 1280.
		case 6:
			if (player.stateTicks % 12 == 0) {
				applyMoveInput(512);
				player.animate();
			} else if (player.stateTicks % 12 == 3) {
				player.animate();
			} else if (player.stateTicks % 12 == 6) {
				applyMoveInput(1280);
				player.animate();
			} else if (player.stateTicks % 12 == 9) {
				applyMoveInput(512);
				player.animate();
			} else {
				applyMoveInput(0);
			}
			if (!GameState.pressed(49232)) {
				player.nextState = 5;
			}
			break;
		// The drop mask is 0x2100 combined with one of two masks chosen by facing. The climb test
		// moves the player forward and up by one hitbox size, requires no type-1 collision and no
		// group-0 solid there, then moves it back before entering state 14.
		case 7:
			if (GameState.held(0x2100 | (player.facing == 2 ? 33570834 : 67141704))) {
				player.nudge(0, 256);
				player.nextState = 27;
			} else if (GameState.held(100667406)) {
				player.nudge(facingSpeed(player.hitbox.rectWidth(0) << 8), -player.hitbox.rectHeight(0) << 8);
				if (!world.collides(player, 0, 1, true)
						&& !world.collidesWith(player, 0, world.groups[0], 0, true)) {
					player.nextState = 14;
				}
				player.nudge(-facingSpeed(player.hitbox.rectWidth(0) << 8), player.hitbox.rectHeight(0) << 8);
			} else if (GameState.held(262176) && GameApp.hasFlag(player.flags[0], 1)) {
				player.nextState = 11;
				clearFlagsOf(player, 256);
			}
			applyMoveInput(0);
			break;
		// Rises at 1536 per frame. After 10 frames, or on the 262176 input with bit 1, it goes to
		// 11, and it falls (27) as soon as the type-4 contact is lost.
		case 9:
			player.animate();
			player.vy = -1536;
			if (GameState.held(262176) && GameApp.hasFlag(player.flags[0], 1)) {
				player.nextState = 11;
			}
			if (GameState.held(8448)) {
				player.nextState = 27;
				return;
			}
			if (player.stateTicks > 10) {
				player.nextState = 11;
			} else if (!world.collides(player, 4, 1, false)) {
				player.nextState = 27;
			}
			break;
		// At stateTicks 1 the player is pushed back at 8960 and up at 3072 and turned round; at 2
		// it drifts at 1536 in the new facing. From 3 on, a descent ends in 27 with vars[0] bit 1
		// set, so applyMoveInput keeps the drift until the opposite direction is pressed.
		case 11:
			if (player.stateTicks == 1) {
				player.vx = facingSpeed(-8960);
				player.vy = -3072;
				addFlagsOf(player, 256);
				player.turn(2);
				player.isDone();
			} else if (player.stateTicks == 2) {
				player.vx = facingSpeed(1536);
				addFlagsOf(player, 8);
			}
			if (player.stateTicks > 2) {
				if (player.vy > 0) {
					player.nextState = 27;
					player.vars[0] |= 1;
					setFacingSpeed(player, 1024);
				} else if (world.collides(player, 4, 1, false)) {
					clearFlagsOf(player, 256);
					player.vy = 0;
					if (player.isDone()) {
						if (GameState.released(262176)) {
							player.nextState = 11;
						} else {
							player.nextState = 27;
						}
					}
				}
			}
			break;
		case 14:
			if (player.isDone()) {
				player.setAnim(2);
				player.nextState = 27;
			}
			if (player.stateTicks == 2) {
				player.nudge(facingSpeed(player.hitbox.rectWidth(0) << 8), -player.hitbox.rectHeight(0) << 8);
			}
			break;
		// Speed halves each frame until it is at most 1024, then stops and the player stands.
		// Example: 4096, 2048, 1024, then 0.
		case 15:
			if (Math.abs(player.vx) > 1024) {
				player.vx >>= 1;
			} else {
				player.vx = 0;
				player.nextState = 1;
			}
			break;
		case 16:
			if (player.stateTicks > 0 && player.isDone()) {
				player.nextState = 1;
			} else if (player.stateTicks > 3 && GameState.released(262176)) {
				player.nextState = 18;
			}
			break;
		// Once the player is 100 pixels below the map with the bars open, or has stopped on a 0x42
		// contact after at least 12 frames with the bars open, the game-over prompt starts (state
		// 2). The player's state becomes -1, so this branch stops running.
		case 17:
			if (player.stateTicks > 0) {
				if (player.y >= world.mapHeight + 100 && panelState == 1) {
					state = 2;
					player.state = -1;
				} else if (player.stateTicks == 3) {
					player.isDone();
				} else if (player.stateTicks > 1) {
					if (player.vy > 0) {
						player.setAnim(11, 2);
					} else if ((collisionFlags & 0x42) != 0) {
						player.vx = 0;
						if (player.isDone() && player.stateTicks >= 12 && panelState == 1) {
							state = 2;
							player.state = -1;
						}
					}
				}
			}
			break;
		case 18:
			if (player.stateTicks > 0 && player.isDone()) {
				player.nextState = 1;
			} else if (player.stateTicks > 3 && GameState.released(262176)
					&& GameApp.hasFlag(player.flags[0], 64)) {
				player.nextState = 30;
			}
			break;
		case 20:
			if (player.stateTicks > 4) {
				if (player.variant == 3) {
					player.nextState = 4;
				} else {
					player.nextState = 27;
				}
			}
			break;
		case 21:
			player.animate();
			if (applyMoveInput(1024) == 0) {
				player.nextState = 1;
			}
			break;
		case 22:
			if (player.isDone()) {
				player.nudge(0, -player.hitbox.rectHeight(0) << 8);
				player.setAnim(2);
				player.nextState = 27;
			}
			break;
		// Speed halves as in state 15. The 262176 input turns this into the state-31 burst with
		// bit 131072 and a flash; otherwise the player stands after 4 frames.
		case 23:
			player.isDone();
			player.vx = Math.abs(player.vx) > 1024 ? (player.vx >> 1) : 0;
			if (GameState.held(262176)) {
				player.nextState = 31;
				addFlagsOf(player, 131072);
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				player.delay = 4;
				setEffect(1, 4);
			} else if (player.stateTicks > 4) {
				player.nextState = 1;
			}
			break;
		// Lifetime drops to 0 from the second frame and is set back to 4 when held(8448) returns
		// the player to standing.
		case 24:
			if (player.stateTicks == 1) {
				player.lifetime = 0;
			}
			if (GameState.held(8448)) {
				player.lifetime = 4;
				player.nextState = 1;
			}
			applyMoveInput(0);
			break;
		// Airborne state that most moves end in. Steering uses speed 1024, and the 262176 input
		// with bit 1 against a type-4 contact starts the state-11 push-off.
		case 27:
			if (player.stateTicks > 0) {
				player.isDone();
			}
			if (GameState.held(262176) && GameApp.hasFlag(player.flags[0], 1) && world.collides(player, 4, 1, false)) {
				player.nextState = 11;
				clearFlagsOf(player, 256);
			} else {
				applyMoveInput(1024);
			}
			break;
		case 29:
			if (player.isDone()) {
				player.vx = 0;
				player.setAnim(3);
				player.nextState = 4;
			}
			break;
		case 30:
			if (player.stateTicks > 0 && player.isDone()) {
				player.nextState = 1;
			} else if (player.stateTicks > 6 && GameState.released(262176)
					&& GameApp.hasFlag(player.flags[0], 128)) {
				player.nextState = 31;
			}
			if (player.stateTicks > 2 && player.stateTicks < 6) {
				player.vx = facingSpeed(1024);
			} else {
				player.vx = 0;
			}
			break;
		// Forward speed is set to 6144 at stateTicks 2 and halved on every later frame, and bit
		// 8192 (the trail) is cleared at 5. With bit 131072, effect 3 is set at tick 2 and effect
		// 1 on every other frame.
		case 31:
			if (player.stateTicks > 0 && player.isDone()) {
				player.nextState = 1;
			}
			if (player.stateTicks == 5) {
				clearFlagsOf(player, 8192);
			}
			if (player.stateTicks == 2) {
				player.vx = facingSpeed(6144);
				if (GameApp.hasFlag(player.flags[0], 131072)) {
					setEffect(3, 2);
				}
			} else if (player.stateTicks > 2) {
				player.vx >>= 1;
			}
			if (player.stateTicks != 2 && GameApp.hasFlag(player.flags[0], 131072)) {
				setEffect(1, 2);
			}
			break;
		default:
			break;
		}

		// Starting a jump needs bit 512 and either held(100667406) or a touch in the upper part of
		// the view, (viewHeight - 36) / 2 pixels tall. held(100663306), pressed(49232) or that
		// touch also set vars[0] bit 1 so the jump keeps its drift, and the current speed carries
		// into the jump.
		if (GameApp.hasFlag(player.flags[0], 512) && (GameState.held(100667406) || GameState.inRect(world.layers[0].x, world.layers[0].y, world.layers[0].viewWidth, GameApp.viewHeight - 36 >> 1))) {
			if (GameState.held(100663306) || GameState.pressed(49232) || GameState.inRect(world.layers[0].x, world.layers[0].y, world.layers[0].viewWidth, GameApp.viewHeight - 36 >> 1)) {
				player.vars[0] |= 1;
			}
			applyMoveInput(Math.abs(player.vx));
			player.nextState = 2;
		}

		// Bit 2 with pressed(4110) against a type-4 contact starts climbing (9) and stops vertical
		// motion.
		if (GameApp.hasFlag(player.flags[0], 2) && GameState.pressed(4110) && world.collides(player, 4, 1, false)) {
			player.nextState = 9;
			clearFlagsOf(player, 256);
			player.vy = 0;
		}

		// Bit 32768 with a release of 262176 starts state 16. Further releases chain on to 18,
		// then 30 when bit 64 is set, then 31 when bit 128 is set.
		if (GameApp.hasFlag(player.flags[0], 32768) && GameState.released(262176)) {
			player.nextState = 16;
		}

		// While standing with charge below 20 and at least one continue, held(1) or a touch on
		// gauge rectangle 1 spends a continue, refills the charge to 20 and flashes slot 0.
		if (player.state == 1 && chargeTicks < 20 && continuesLeft > 0 && (GameState.held(1) || GameState.inRect(gaugeActor.x + gaugeActor.hitbox.rectX(1), gaugeActor.y + gaugeActor.hitbox.rectY(1), gaugeActor.hitbox.rectWidth(1), gaugeActor.hitbox.rectHeight(1)))) {
			continuesLeft--;
			chargeTicks = 20;
			setFlash(0);
		}

		// Gravity adds 512 per frame, capped at one tile per frame (tileHeight in fixed point).
		if (GameApp.hasFlag(player.flags[0], 256)) {
			player.vy += 512;
			if (player.vy > world.tileHeight << 8) {
				player.vy = world.tileHeight << 8;
			}
		}

		// Read before the step, this overrides any showTrail value set earlier in the frame.
		showTrail = GameApp.hasFlag(player.flags[0], 8192);
		collisionFlags = world.stepActor(player, -1, false);
		// A type-8 collision without bit 131072 knocks the player back and up into state 20, and
		// the return skips the edge, fall and landing checks.
		if (!GameApp.hasFlag(player.flags[0], 131072) && world.collides(player, 0, 8, true)) {
			player.vx = facingSpeed(-1024);
			player.vy = -3328;
			player.nextState = 20;
			player.vars[0] |= 1;
			clearFlagsOf(player, 8);
			return;
		}

		// Below 0, x is clamped to 0; at or past mapWidth, it is clamped to the last pixel column.
		if (player.x < 0) {
			player.setPos(0, player.py);
		} else if (player.x >= world.mapWidth) {
			player.setPos(world.mapWidth - 1 << 8, player.py);
		}

		// Falling 100 pixels past the map bottom pins the player there, empties the charge and
		// opens the bars. state is set to 17 directly, so that state's entry actions do not run.
		if (player.y > world.mapHeight + 100) {
			player.vx = 0;
			player.vy = 0;
			clearFlagsOf(player, 256);
			player.state = 17;
			player.setPos(player.px, world.mapHeight + 100 << 8);
			chargeTicks = -1;
			nextPanelState = 3;
		}

		// While falling with bit 1024 and no 114 contact, a type-7 test 13 pixels lower decides
		// whether the player has stepped off an edge.
		if (GameApp.hasFlag(player.flags[0], 1024) && player.vy > 0 && !GameApp.hasFlag(collisionFlags, 114)) {
			player.y += 13;// probe a little below the feet
			if (!world.collides(player, 0, 7, false)) {
				player.nextState = 27;
				clearFlagsOf(player, 16777216);
			}
			player.y -= 13;
		}

		// With bit 2048, a 66 contact lands the player: state 21 when pressed(49232) holds,
		// otherwise standing, and vars[0] bits 1 and 2 are cleared.
		if (GameApp.hasFlag(player.flags[0], 2048) && GameApp.hasFlag(collisionFlags, 66)) {
			player.vars[0] &= ~1;
			if (GameState.pressed(49232)) {
				player.nextState = 21;
				player.setAnim(21);
			} else {
				player.nextState = 1;
				player.setAnim(0);
			}
			player.vars[0] &= ~2;
		}
		// With bit 16384, a 16 contact leads to state 7 and a 32 contact to state 5.
		if (GameApp.hasFlag(player.flags[0], 16384)) {
			if (GameApp.hasFlag(collisionFlags, 16)) {
				player.nextState = 7;
				player.vars[0] &= ~1;
			} else if (GameApp.hasFlag(collisionFlags, 32)) {
				player.nextState = 5;
				player.vars[0] &= ~1;
			}
		}

		// Records the last position where the player, with flag 16777216, touched ground.
		// respawn puts the player back there.
		if (GameApp.hasFlag(player.flags[0], 16777216) && GameApp.hasFlag(collisionFlags, 114)) {
			savedX = player.x;
			savedY = player.y;
		}

		player.stateTicks++;
	}

	/**
	 * One frame of a kind-12 guard: the delay countdown, a distance cut-off, entry actions, state
	 * rules, then ledge falls, contact with the player and sight. In state 11 it turns every 20
	 * frames, in 2 it walks toward the player, in 14 it waits facing the player, in 3 it strikes,
	 * in 4 and 8 it slides back, in 7 it takes a hit, 5 plays out into 10, and in 15 it falls.
	 */
	private final void updateEnemy(Actor enemy) {
		if (enemy.delay > 0) {
			enemy.delay--;
			return;
		}
		// delay counts down even far away, but beyond two view sizes from the camera centre
		// nothing else runs.
		if (!isNearCamera(enemy)) {
			return;
		}

		if (enemy.nextState != -1) {
			enemy.state = enemy.nextState;
			enemy.nextState = -1;
			enemy.stateTicks = 0;
			switch (enemy.state) {
			case 0:
				resetVertical(enemy);
				enemy.nextState = 11;
				return;
			case 2:
				setFlagsOf(enemy, 100);
				enemy.setAnim(6);
				break;
			case 3:
				// Turns toward the player, and switches to walking (2) when the player is not
				// within rectangle-4 reach.
				if (enemy.facing == 2 ? enemy.x > player.x : enemy.x < player.x) {
					enemy.turn(2);
				}
				if (!WorldMap.reach(enemy, 4, player, 0, false)) {
					enemy.nextState = 2;
					return;
				}
				setFlagsOf(enemy, 228);
				enemy.setAnim(1, 0);
				enemy.vx = 0;
				break;
			case 4:
				setFlagsOf(enemy, 164);
				enemy.setAnim(1, 0);
				enemy.vx = enemy.facing == 2 ? -4096 : 4096;
				enemy.setAnim(7);
				spawnEffectAt(9, enemy.px + player.px >> 1, enemy.py - 6400, 0);
				spawnEffectAt(9, enemy.px + player.px >> 1, enemy.py - 6400, 2);
				break;
			case 5:
				clearFlagsOf(enemy, -513);
				addFlagsOf(enemy, 256);
				enemy.setAnim(2);
				break;
			case 7:
				if (enemy.facing == player.facing) {
					enemy.turn(2);
				}
				spawnEffect(5, enemy.px, enemy.py - 7424, enemy.mirror, 3);
				// Each hit lowers vars[0], and below -9 the guard dies (state 5). Example:
				// starting from 0, the tenth hit reaches -10. Contact during the player's burst
				// first sets vars[0] to -100, so that hit is fatal.
				if (--enemy.vars[0] < -9) {
					enemy.nextState = 5;
					return;
				}
				// The random slide speed from FixedMath.random(2, 500) pushes the guard against
				// its own facing.
				enemy.vx = (enemy.facing == 2) ? (-FixedMath.random(2, 500)) : (FixedMath.random(2, 500));
				setFlagsOf(enemy, 164);
				enemy.setAnim(3);
				world.stepActor(enemy, -1, false);
				break;
			case 8:
				setFacingSpeed(enemy, -4096);
				setFlagsOf(enemy, 228);
				enemy.setAnim(7);
				spawnEffectAt(9, enemy.px, enemy.py - 6400, enemy.mirror);
				break;
			case 11:
				setFlagsOf(enemy, 16);
				enemy.setAnim(0);
				break;
			case 14:
				setFlagsOf(enemy, 228);
				enemy.setAnim(1, 0);
				break;
			case 15:
				enemy.vx = 0;
				enemy.setAnim(6);
				break;
			default:
				break;
			}
		}

		switch (enemy.state) {
		case 2:
			if (canSeePlayer(enemy, false)) {
				raiseAlert(2);
			}
			if (enemy.facing == 2 ? enemy.x > player.x : enemy.x < player.x) {
				enemy.turn(2);
			}
			if (alertLevel == 1) {
				enemy.nextState = 11;
			} else if (enemy.y == player.y && WorldMap.reach(enemy, 4, player, 0, false)) {
				enemy.nextState = 3;
			} else if (player.y <= enemy.y && !world.collides(enemy, 3, 7, true) || Math.abs(enemy.x - player.x) <= 3) {
				enemy.nextState = 14;
			} else {
				setFacingSpeed(enemy, 1280);
				if (enemy.onScreen) {
					enemy.animate();
				}
			}
			world.stepActor(enemy, -1, false);
			if (enemy.vx == 0 && enemy.vy == 0) {
				enemy.nextState = 14;
			}
			break;
		// Bit 64 clears at stateTicks 2. At 4 and 11 the strike lands unless the player has bit
		// 131072: reach with player rectangle 5 makes the guard slide back (4) and the player skid
		// (15). Reach with rectangle 0 lets a player who faces the guard and has bit 65536 counter
		// (23), and otherwise hurts the player (20). The attack restarts from 20.
		case 3:
			raiseAlert(2);
			if (enemy.stateTicks > 0) {
				enemy.isDone();
			}
			if (enemy.stateTicks == 2) {
				clearFlagsOf(enemy, 64);
			} else if ((enemy.stateTicks == 4 || enemy.stateTicks == 11) && !GameApp.hasFlag(player.flags[0], 131072)) {
				if (WorldMap.reach(enemy, 4, player, 5, false)) {
					enemy.nextState = 4;
					player.cancel();
					player.nextState = 15;
					// The early return skips the increment at the end, so it is done here.
					enemy.stateTicks++;
					return;
				}
				if (WorldMap.reach(enemy, 4, player, 0, false)) {
					if (player.facing != enemy.facing && GameApp.hasFlag(player.flags[0], 65536)) {
						player.nextState = 23;
						player.setAnim(24);
					} else {
						player.vx = 0;
						player.nextState = 20;
					}
				}
			}
			if (enemy.stateTicks >= 20) {
				enemy.nextState = 3;
			}
			break;
		case 4:
		case 8:
			enemy.vx = Math.abs(enemy.vx) > 1024 ? enemy.vx >> 1 : 0;
			world.stepActor(enemy, -1, false);
			if (enemy.stateTicks > 3) {
				enemy.nextState = 3;
			}
			break;
		// After its animation ends the guard goes to 10 and may drop a coin, and an effect plays
		// at frame 8. It returns before the contact and sight checks, so stateTicks is incremented
		// here.
		case 5:
			if (enemy.stateTicks > 0 && enemy.isDone()) {
				enemy.nextState = 10;
				maybeDropItem(enemy);
			}
			if (enemy.stateTicks == 8) {
				spawnEffectAt(8, enemy.px, enemy.py, 0);
			}
			enemy.stateTicks++;
			return;
		case 7:
			raiseAlert(2);
			if (enemy.stateTicks == 1) {
				enemy.vx = 0;
			}
			if (enemy.stateTicks > 6) {
				enemy.nextState = 3;
			}
			break;
		case 10:
			return;
		case 11:
			if (!GameApp.hasFlag(enemy.flags[0], 32) && enemy.stateTicks >= 20) {
				enemy.turn(2);
				enemy.nextState = 11;
			}
			break;
		case 14:
			if (enemy.facing == 2 ? enemy.x > player.x : enemy.x < player.x) {
				enemy.turn(2);
			}
			if (canSeePlayer(enemy, false)) {
				raiseAlert(2);
				if (WorldMap.reach(enemy, 4, player, 0, false)) {
					enemy.nextState = 3;
				} else if (Math.abs(enemy.x - player.x) > 2 && (player.y > enemy.y || world.collides(enemy, 3, 7, true))) {
					enemy.nudge(enemy.facing == 2 ? 256 : -256, 0);
					boolean blocked = world.collides(enemy, 0, 7, true);
					enemy.nudge(enemy.facing == 2 ? -256 : 256, 0);
					if (!blocked) {
						enemy.nextState = 2;
					}
				}
			} else if (alertLevel <= 1) {
				enemy.nextState = 11;
			}
			break;
		case 15:
			enemy.animate();
			enemy.vy += 512;
			world.stepActor(enemy, -1, true);
			if (enemy.vy == 0) {
				enemy.nextState = 2;
			}
			break;
		default:
			break;
		}

		// With bit 4 and no type-7 collision one pixel below, the guard starts falling. Setting
		// both state and nextState means state 15's entry actions also run on the next frame.
		if (enemy.state != 15 && GameApp.hasFlag(enemy.flags[0], 4)) {
			enemy.y++;
			if (!world.collides(enemy, 1, 7, false)) {
				enemy.nextState = 15;
				enemy.state = 15;
			}
			enemy.y--;
		}

		// Contact is guard rectangle 0 against player rectangle 5. During the burst (state 31 with
		// bit 131072) the hit is fatal. Otherwise a guard with bit 64 that faces the player
		// counters with a chance of difficulty percent, or it takes a normal hit. Both sides pause
		// 2 frames; the player only if it is not already paused.
		if (enemy.state != 15 && enemy.onScreen) {
			if (WorldMap.reach(enemy, 0, player, 5, true)) {
				if (GameApp.hasFlag(player.flags[0], 131072) && player.state == 31) {
					enemy.vars[0] = -100;
					enemy.nextState = 7;
					enemy.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
					spawnEffectAt(6, enemy.x + GameApp.randomRange(-2, 2) << 8, enemy.y - 20 + GameApp.randomRange(-2, 2) << 8, enemy.mirror);
					return;
				}
				if (GameApp.hasFlag(enemy.flags[0], 64) && enemy.facing != player.facing && GameApp.randomRange(0, 100) <= difficulty) {
					enemy.nextState = 8;
					enemy.setAnim(7);
					enemy.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
				} else {
					enemy.nextState = 7;
					enemy.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
					spawnEffectAt(6, enemy.x + GameApp.randomRange(-2, 2) << 8, enemy.y - 20 + GameApp.randomRange(-2, 2) << 8, enemy.mirror);
				}
			}

			// Bit 16, which state 11 sets, plus a sight check that honours hiding, starts a chase.
			if (GameApp.hasFlag(enemy.flags[0], 16) && canSeePlayer(enemy, true)) {
				enemy.nextState = 2;
			}
		}

		// Past the map bottom the guard's flag word becomes 256 and it goes to the inert state 10.
		if (enemy.y + enemy.height > world.mapHeight) {
			setFlagsOf(enemy, 256);
			enemy.nextState = 10;
		}

		enemy.stateTicks++;
	}

	/**
	 * One frame of a kind-10 guard that throws shots. Delay, distance cut-off, ledge and contact
	 * handling follow updateEnemy but without counters. Being seen leads first to state 6, which
	 * raises alert 1, before an attack.
	 */
	private final void updateWalker(Actor walker) {
		if (walker.delay > 0) {
			walker.delay--;
			return;
		}
		if (!isNearCamera(walker)) {
			return;
		}
		if (walker.nextState != -1) {
			walker.state = walker.nextState;
			walker.nextState = -1;
			walker.stateTicks = 0;
			switch (walker.state) {
			case 0:
				resetVertical(walker);
				walker.nextState = 11;
				return;
			case 3:
				if (walker.facing == 2 ? walker.x > player.x : walker.x < player.x) {
					walker.turn(2);
				}
				setFlagsOf(walker, 164);
				walker.setAnim(1, 0);
				break;
			case 5:
				clearFlagsOf(walker, -513);
				addFlagsOf(walker, 256);
				walker.setAnim(2);
				break;
			case 6:
				setFlagsOf(walker, 96);
				walker.setAnim(1, 0);
				raiseAlert(1);
				spawnEffectAt(10, walker.px, walker.py, 0);
				break;
			case 7:
				if (walker.facing == player.facing) {
					walker.turn(2);
				}
				spawnEffect(5, walker.px, walker.py - 7424, walker.mirror, 3);
				if (--walker.vars[0] < -9) {
					walker.nextState = 5;
					return;
				}
				walker.vx = (walker.facing == 2) ? (-FixedMath.random(2, 500)) : (FixedMath.random(2, 500));
				setFlagsOf(walker, 160);
				walker.setAnim(3);
				world.stepActor(walker, -1, false);
				break;
			case 11:
				setFlagsOf(walker, 16);
				walker.setAnim(0);
				break;
			case 15:
				setFlagsOf(walker, 164);
				walker.setAnim(8);
				break;
			default:
				break;
			}
		}

		switch (walker.state) {
		case 3:
			raiseAlert(2);
			if (walker.stateTicks > 0) {
				walker.isDone();
			}
			if (walker.stateTicks == 8) {// throws a projectile towards the player
				Actor shot = world.templates[11].acquire();
				shot.setPos(walker.px + facingSpeed(walker, 2560), walker.py - 8960);
				shot.turn(walker.mirror);
				shot.vx = facingSpeed(shot, 2560);
				// Aims with constant-acceleration motion. Flight time t is the horizontal gap
				// beyond 10 pixels, capped at 150 pixels (38400 in fixed point), divided by the
				// shot speed 2560. vy then solves s = vy·t + 512·t²/2, where s is the height
				// difference plus 20 pixels. Results above -1280, and gaps of 10 pixels or less,
				// use -1280.
				int flightTime;
				if (Math.abs(player.x - walker.x) > 10
						&& (flightTime = FixedMath.div(Math.min(Math.abs(player.x - walker.x) - 10 << 8, 38400), 2560)) != 0) {
					shot.vy = FixedMath.div((player.py - walker.py + 5120 << 1)
							- FixedMath.mul(FixedMath.mul(flightTime, flightTime), 512), flightTime) >> 1;
					if (shot.vy > -1280) {
						shot.vy = -1280;
					}
				} else {
					shot.vy = -1280;
				}
				world.addActor(3, shot);
			}
			if (walker.stateTicks > 32) {
				if (!canSeePlayer(walker, true)) {
					walker.nextState = 11;
				} else {
					walker.nextState = 3;
				}
			}
			break;
		case 5:
			if (walker.stateTicks > 0 && walker.isDone()) {
				walker.nextState = 10;
				maybeDropItem(walker);
			}
			if (walker.stateTicks == 8) {
				spawnEffectAt(8, walker.px, walker.py, 0);
			}
			walker.stateTicks++;
			return;
		// At alert 0 it goes back to 11, and at alert 2 it attacks. While the player stays visible
		// (hiding honoured), alert 1 is refreshed and stateTicks climbs by 1 per frame; otherwise
		// the -2 here and the final +1 lower it by 1. Once it passes 6 the walker attacks and
		// shows effect 11.
		case 6:
			if (alertLevel == 0) {
				walker.nextState = 11;
				break;
			}
			if (alertLevel == 2) {
				walker.nextState = 3;
				break;
			}
			if (canSeePlayer(walker, true)) {
				raiseAlert(1);
			} else if (walker.stateTicks > 0) {
				walker.stateTicks -= 2;
			}
			if (walker.stateTicks > 6) {
				walker.nextState = 3;
				spawnEffectAt(11, walker.px, walker.py, 0);
			}
			break;
		case 7:
			raiseAlert(2);
			if (walker.stateTicks == 1) {
				walker.vx = 0;
			}
			if (walker.stateTicks > 6) {
				walker.nudge(0, 256);
				// After a hit, a walker with a type-7 collision one pixel below goes back to state
				// 6; otherwise it falls (15), which ends in an attack.
				walker.nextState = world.collides(walker, 1, 7, false) ? 6 : 15;
				walker.nudge(0, -256);
			}
			break;
		case 10:
			return;
		case 11:
			if (!GameApp.hasFlag(walker.flags[0], 32) && walker.stateTicks >= 30) {
				walker.turn(2);
				walker.nextState = 11;
			}
			break;
		case 15:
			walker.vy += 512;
			world.stepActor(walker, -1, true);
			if (walker.vy == 0) {
				walker.setAnim(1);
				walker.nextState = 3;
			}
			break;
		default:
			break;
		}

		if (walker.onScreen) {
			if (WorldMap.reach(walker, 0, player, 5, true)) {
				if (GameApp.hasFlag(player.flags[0], 131072) && player.state == 31) {
					walker.vars[0] = -100;
					walker.nextState = 7;
					walker.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
					spawnEffectAt(6, walker.x + GameApp.randomRange(-2, 2) << 8, walker.y - 20 + GameApp.randomRange(-2, 2) << 8, walker.mirror);
					return;
				}
				walker.nextState = 7;
				walker.delay = 2;
				if (player.delay == 0) {
					player.delay = 2;
				}
				spawnEffectAt(6, walker.x + GameApp.randomRange(-2, 2) << 8, walker.y - 20 + GameApp.randomRange(-2, 2) << 8, walker.mirror);
			}

			if (GameApp.hasFlag(walker.flags[0], 16) && canSeePlayer(walker, true)) {
				walker.nextState = 6;
			}
		}

		if (walker.y + walker.height > world.mapHeight) {
			setFlagsOf(walker, 256);
			walker.nextState = 10;
		}

		walker.stateTicks++;
	}

	/**
	 * One frame of a kind-8 or kind-9 guard that walks a route around a home x kept in marks[0].
	 * param bit 32 makes it start in state 12, bit 4 makes it start walking, and otherwise it
	 * starts idle. The low bits of param mark the 32-pixel cells around home where the walk stops
	 * or pauses. Chasing, attacking, counters and hits follow updateEnemy with different timings.
	 */
	private final void updatePatroller(Actor actor) {
		if (actor.delay > 0) {
			actor.delay--;
			return;
		}
		if (!isNearCamera(actor)) {
			return;
		}
		if (actor.nextState != -1) {
			actor.state = actor.nextState;
			actor.nextState = -1;
			actor.stateTicks = 0;
			switch (actor.state) {
			case 0:
				actor.param &= 0x3f;
				// marks[0] equal to 0 counts as unset, so home is recorded on the first entry
				// only.
				if (actor.marks[0] == 0) {
					actor.marks[0] = actor.x;
				}
				resetVertical(actor);
				if (GameApp.hasFlag(actor.param, 32)) {
					actor.nextState = 12;
				} else if (GameApp.hasFlag(actor.param, 4)) {
					actor.nextState = 1;
				} else {
					actor.nextState = 11;
				}
				return;
			case 1:
				actor.param &= 0x1f;
				setFlagsOf(actor, 88);
				setFacingSpeed(actor, 256);
				actor.setAnim(5);
				break;
			case 2:
				setFlagsOf(actor, 100);
				actor.setAnim(6);
				break;
			case 3:
				if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
					actor.turn(2);
				}
				if (!WorldMap.reach(actor, 4, player, 0, false)) {
					actor.nextState = 2;
					return;
				}
				setFlagsOf(actor, 228);
				actor.setAnim(1, 0);
				actor.vx = 0;
				break;
			case 4:
				setFlagsOf(actor, 164);
				actor.setAnim(1, 0);
				actor.vx = actor.facing == 2 ? -4096 : 4096;
				spawnEffectAt(9, actor.px + player.px >> 1, actor.py - 6400, 0);
				spawnEffectAt(9, actor.px + player.px >> 1, actor.py - 6400, 2);
				break;
			case 5:
				clearFlagsOf(actor, -513);
				addFlagsOf(actor, 256);
				actor.setAnim(2);
				break;
			case 6:
				setFlagsOf(actor, 96);
				actor.setAnim(1, 0);
				actor.vx = 0;
				raiseAlert(1);
				spawnEffectAt(10, actor.px, actor.py, 0);
				break;
			case 7:
				if (actor.facing == player.facing) {
					actor.turn(2);
				}
				spawnEffect(5, actor.px, actor.py - 7424, actor.mirror, 3);
				if (--actor.vars[0] < -9) {
					actor.nextState = 5;
					return;
				}
				actor.vx = (actor.facing == 2) ? (-FixedMath.random(2, 500)) : (FixedMath.random(2, 500));
				setFlagsOf(actor, 164);
				actor.setAnim(3);
				world.stepActor(actor, -1, false);
				break;
			case 8:
				actor.vx = actor.facing == 2 ? -4096 : 4096;
				setFlagsOf(actor, 228);
				actor.setAnim(7);
				spawnEffectAt(9, actor.px, actor.py - 6400, actor.mirror);
				break;
			case 11:
				setFlagsOf(actor, 80);
				actor.vx = 0;
				if (actor.param == 0) {
					actor.nextState = 11;
				}
				actor.setAnim(0);
				break;
			case 12:
				actor.setAnim(0);
				break;
			case 13:
				setFlagsOf(actor, 80);
				actor.vx = 0;
				break;
			case 14:
				setFlagsOf(actor, 228);
				actor.setAnim(1, 0);
				break;
			case 15:
				setFlagsOf(actor, 164);
				actor.setAnim(8);
				actor.vx = 0;
				actor.vy = 0;
				// After a fall, home moves. Landing right of home, bit 16 or 8 puts home 64 or 32
				// pixels to the right of the landing x; otherwise bit 1 or 2 puts it 64 or 32
				// pixels to the left. With none of these bits, home is the landing x.
				if (actor.x > actor.marks[0]) {
					if (GameApp.hasFlag(actor.param, 16)) {
						actor.marks[0] = (short) (actor.x + 64);
					} else if (GameApp.hasFlag(actor.param, 8)) {
						actor.marks[0] = (short) (actor.x + 32);
					} else {
						actor.marks[0] = actor.x;
					}
				} else if (GameApp.hasFlag(actor.param, 1)) {
					actor.marks[0] = (short) (actor.x - 64);
				} else if (GameApp.hasFlag(actor.param, 2)) {
					actor.marks[0] = (short) (actor.x - 32);
				} else {
					actor.marks[0] = actor.x;
				}
				break;
			default:
				break;
			}
		}

		switch (actor.state) {
		case 1:
			if (!world.collides(actor, 3, 7, true)) {
				actor.vx = 0;
				actor.nextState = 11;
				break;
			}
			world.stepActor(actor, -1, false);
			if (actor.vx == 0) {
				actor.nextState = 11;
			} else {
				// Buckets the offset from home into 32-pixel cells. Example: at home the cell is
				// 0, 40 pixels right gives 136 / 32 - 3 = 1, and 40 pixels left gives 56 / 32 - 3
				// = -2. param bits for the cells ahead decide between stopping (11) and a
				// look-back pause (13). vars[1] keeps the last cell that fired, so the same cell
				// does not fire twice in a row.
				int cell = (actor.x - actor.marks[0] + 96) / 32 - 3;
				if (actor.facing == 2 ? cell >= -4 && !GameApp.hasFlag(actor.param, 63 >> 6 - (2 - cell))
						: cell <= 2 && !GameApp.hasFlag(actor.param, 63 << 2 - cell - 1 + 1)) {
					actor.nextState = 11;
					actor.vx = 0;
					actor.vars[1] = (byte) (actor.facing == 2 ? cell - 1 : cell + 1);
				} else if (cell != actor.vars[1] && (actor.facing == 2 ? cell >= -1 && GameApp.hasFlag(actor.param, 1 << 2 - cell)
						: cell <= 0 && GameApp.hasFlag(actor.param, 1 << 2 - cell - 1))) {
					actor.nextState = 13;
					actor.vars[1] = (byte) cell;
				}
			}
			// Animation advances every third frame while on screen.
			if (actor.onScreen && actor.stateTicks % 3 == 0) {
				actor.animate();
			}
			break;
		case 2:
			if (canSeePlayer(actor, false)) {
				raiseAlert(2);
			}
			if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
				actor.turn(2);
			}
			if (alertLevel == 1) {
				actor.nextState = 1;
				break;
			}
			if (WorldMap.reach(actor, 4, player, 0, false)) {
				actor.nextState = 3;
				break;
			}
			if (player.y <= actor.y && !world.collides(actor, 3, 7, true) || Math.abs(actor.x - player.x) <= 2) {
				actor.nextState = 14;
				break;
			}
			setFacingSpeed(actor, 768);
			if (actor.onScreen && actor.stateTicks % 2 == 0) {
				actor.animate();
			}
			world.stepActor(actor, -1, false);
			if (actor.vx == 0) {
				actor.nextState = 14;
			}
			break;
		// Bit 64 clears at stateTicks 10. At 14, reach with player rectangle 5 makes the guard
		// slide back and the player skid. From 14 until the restart at 16, reach with rectangle 0
		// hurts the player or lets a facing player with bit 65536 counter. The animation only
		// advances on ticks 10, 13 and 14.
		case 3:
			raiseAlert(2);
			if (actor.stateTicks == 10) {
				clearFlagsOf(actor, 64);
			} else if (actor.stateTicks >= 14 && !GameApp.hasFlag(player.flags[0], 131072)) {
				if (actor.stateTicks == 14 && WorldMap.reach(actor, 4, player, 5, true)) {
					actor.nextState = 4;
					player.cancel();
					player.nextState = 15;
					return;
				}
				if (WorldMap.reach(actor, 4, player, 0, true)) {
					if (player.facing != actor.facing && GameApp.hasFlag(player.flags[0], 65536)) {
						player.nextState = 23;
						player.setAnim(24);
					} else {
						player.vx = 0;
						player.nextState = 20;
					}
				}
			}
			if (actor.stateTicks != 10 && actor.stateTicks != 13 && actor.stateTicks != 14) {
				if (actor.stateTicks >= 16) {
					actor.nextState = 3;
				}
				break;
			}
			actor.isDone();
			break;
		case 4:
			actor.vx = Math.abs(actor.vx) > 4096 ? actor.vx >> 1 : 0;
			world.stepActor(actor, -1, true);
			if (actor.stateTicks > 3) {
				actor.nextState = 3;
			}
			break;
		case 5:
			if (actor.stateTicks > 0 && actor.isDone()) {
				actor.nextState = 10;
				maybeDropItem(actor);
			}
			if (actor.stateTicks == 8) {
				spawnEffectAt(8, actor.px, actor.py, 0);
			}
			actor.stateTicks++;
			return;
		case 6:
			if (alertLevel == 0) {
				actor.nextState = 1;
				break;
			}
			if (alertLevel == 2) {
				actor.nextState = 2;
				break;
			}
			if (canSeePlayer(actor, true)) {
				raiseAlert(1);
			} else if (actor.stateTicks > 0) {
				actor.stateTicks -= 2;
			}
			if (actor.stateTicks > 6) {
				actor.nextState = 2;
				spawnEffectAt(11, actor.px, actor.py, 0);
			}
			break;
		case 7:
			raiseAlert(2);
			if (actor.stateTicks == 1) {
				actor.vx = 0;
			}
			if (actor.stateTicks > 6) {
				actor.nextState = 3;
			}
			break;
		case 8:
			actor.vx = Math.abs(actor.vx) > 1024 ? actor.vx >> 1 : 0;
			world.stepActor(actor, -1, true);
			if (actor.stateTicks > 3) {
				actor.nextState = 3;
			}
			break;
		case 10:
			return;
		case 11:
			if (actor.stateTicks >= 20) {
				actor.turn(2);
				actor.nextState = 1;
			}
			break;
		// Stays in place and spawns effect 12 or 13, chosen by mirror, every 15 frames.
		case 12:
			if (actor.stateTicks % 15 == 0) {
				spawnEffectAt(actor.mirror == 0 ? 12 : 13, actor.px, actor.py, 0);
			}
			break;
		case 13:
			if (actor.stateTicks == 5) {
				actor.turn(2);
				break;
			}
			if (actor.stateTicks == 30) {
				actor.turn(2);
				actor.nextState = 1;
			}
			break;
		case 14:
			if (actor.facing == 2 ? actor.x > player.x : actor.x < player.x) {
				actor.turn(2);
			}
			if (canSeePlayer(actor, false)) {
				raiseAlert(2);
				if (WorldMap.reach(actor, 4, player, 0, false)) {
					actor.nextState = 3;
				} else if (Math.abs(actor.x - player.x) > 2 && (player.y > actor.y || world.collides(actor, 3, 7, true))) {
					actor.nudge(actor.facing == 2 ? 256 : -256, 0);
					boolean blocked = world.collides(actor, 0, 7, true);
					actor.nudge(actor.facing == 2 ? -256 : 256, 0);
					if (!blocked) {
						actor.nextState = 2;
					}
				}
			} else if (alertLevel == 1) {
				actor.nextState = 1;
			}
			break;
		case 15:
			actor.vy += 512;
			world.stepActor(actor, -1, true);
			if (actor.vy == 0) {
				actor.setAnim(1);
				actor.nextState = 2;
			}
			break;
		default:
			break;
		}

		if (actor.state != 15 && GameApp.hasFlag(actor.flags[0], 4)) {
			actor.y++;
			if (!world.collides(actor, 1, 7, false)) {
				actor.nextState = 15;
				actor.state = 15;
			}
			actor.y--;
		}

		if (actor.onScreen && actor.state != 15) {
			if (WorldMap.reach(actor, 0, player, 5, true)) {
				if (GameApp.hasFlag(player.flags[0], 131072) && player.state == 31) {
					actor.vars[0] = -100;
					actor.nextState = 7;
					actor.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
					spawnEffectAt(6, actor.x + GameApp.randomRange(-2, 2) << 8, actor.y - 20 + GameApp.randomRange(-2, 2) << 8, actor.mirror);
					return;
				}
				if (GameApp.hasFlag(actor.flags[0], 64) && actor.facing != player.facing && GameApp.randomRange(0, 100) <= difficulty) {
					actor.nextState = 8;
					actor.setAnim(7);
					actor.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
				} else {
					actor.nextState = 7;
					actor.delay = 2;
					if (player.delay == 0) {
						player.delay = 2;
					}
					spawnEffectAt(6, actor.x + GameApp.randomRange(-2, 2) << 8, actor.y - 20 + GameApp.randomRange(-2, 2) << 8, actor.mirror);
				}
			}
			if (GameApp.hasFlag(actor.flags[0], 16) && canSeePlayer(actor, true)) {
				actor.nextState = alertLevel == 2 ? 2 : 6;
			}
		}

		if (actor.y + actor.height > world.mapHeight) {
			setFlagsOf(actor, 256);
			actor.nextState = 10;
		}

		actor.stateTicks++;
	}

	/**
	 * True when the player is on the side the actor faces and within 100 pixels of an eye point 35
	 * pixels above the actor's y (squared distance to the player's hitbox centre, compared with
	 * 10000). The player must also be inside the angle window or reached by the actor's rectangle
	 * 2, with no solid on the line between. Bit 2097152 always hides the player; bit 262144 hides
	 * it only when checkHidden is true.
	 */
	private final boolean canSeePlayer(Actor actor, boolean checkHidden) {
		if ((checkHidden && GameApp.hasFlag(player.flags[0], 262144)) || GameApp.hasFlag(player.flags[0], 2097152)) {
			return false;
		}
		if (actor.facing == 2 ? actor.x <= player.x : actor.x >= player.x) {
			int dx = player.x - actor.x;
			int dy = player.y + player.hitbox.rectY(0) + (player.hitbox.rectHeight(0) >> 1) - (actor.y - 35);
			if (dx * dx + dy * dy <= 10000) {
				// dy is negated because screen y grows downward, and 360 is added so both windows
				// are positive. Facing 2 accepts 330 to 390 and the other facing 510 to 570.
				// Example: a player level with the actor and to its right gives atan2 0, which
				// becomes 360.
				int angle = dx == 0 && dy == 0 ? 0 : (FixedMath.atan2(-dy << 8, dx << 8) >> 8) + 360;
				if (WorldMap.reach(actor, 2, player, 0, false)
						|| (actor.facing == 2 ? angle >= 330 && angle <= 390 : angle >= 510 && angle <= 570)) {
					return !overlapsSolid(actor.x, actor.y - 35, player.x, player.y + player.hitbox.rectY(0) + (player.hitbox.rectHeight(0) >> 1));
				}
			}
		}
		return false;
	}

	// raises the enemies' alert level
	private final void raiseAlert(int level) {
		// Alert only rises (level >= alertLevel), and never while flag 2097152 is set. Reaching
		// level 2 sends idle actors into attack. Clearing nextAlertLevel cancels any pending decay.
		if (!GameApp.hasFlag(player.flags[0], 2097152) && level >= alertLevel) {
			if (level == 2) {
				alertEnemies();
			}
			alertLevel = (byte) level;
			alertTicks = 0;
			nextAlertLevel = -1;
		}
	}

	/**
	 * Applies a pending level, then requests one step down after more than 50 frames at level 1 or
	 * 2. raiseAlert resets the count while a guard keeps seeing the player. Example: raised to 2
	 * and left alone, it falls to 1 after 52 frames and to 0 after 52 more.
	 */
	private final void updateAlert() {
		if (nextAlertLevel != -1) {
			alertLevel = nextAlertLevel;
			nextAlertLevel = -1;
			alertTicks = 0;
		}

		switch (alertLevel) {
		case 1:
			if (alertTicks > 50) {
				nextAlertLevel = 0;
			}
			break;
		case 2:
			if (alertTicks > 50) {
				nextAlertLevel = 1;
			}
			break;
		default:
			break;
		}

		alertTicks++;
	}

	/**
	 * The gauge's animation frame follows alertLevel. gaugeValue moves a quarter of the way toward
	 * chargeTicks / 20 of rectangle 0's width, and at least one pixel. Example: width 40 with
	 * charge 10 targets 20, so from 40 it goes 35, 31, 28, 26, 24, then steps of 1.
	 */
	private final void updateGauge() {
		if (gaugeActor != null) {
			gaugeActor.setAnim(0, alertLevel);
			int diff;
			if ((diff = chargeTicks * gaugeActor.hitbox.rectWidth(0) / 20 - gaugeValue) != 0) {
				int step = diff >> 2;
				gaugeValue += step != 0 ? step : step < 0 ? -1 : 1;
			}
		}
	}

	/**
	 * Sets vx from direction input: the 33570834 mask or the left touch region gives -speed,
	 * 67141704 or the right region gives speed, and neither gives 0. The player is turned to
	 * match, and the new vx is returned. While vars[0] bit 1 is set and the player is moving, only
	 * a press against the motion counts: it clears the bit and reverses vx.
	 */
	private final int applyMoveInput(int speed) {
		if (GameApp.hasFlag(player.vars[0], 1) && player.vx != 0) {
			if (GameState.pressed(player.vx > 0 ? 33570834 : 67141704)
					|| (player.vx > 0 ? GameState.inRect(world.layers[0].x, world.layers[0].y, world.layers[0].viewWidth >> 1, GameApp.viewHeight - 36 >> 1)
							: GameState.inRect(world.layers[0].x + world.layers[0].viewWidth >> 1, world.layers[0].y, world.layers[0].viewWidth >> 1, GameApp.viewHeight - 36 >> 1))) {
				player.vars[0] &= ~1;
				player.vx = -player.vx;
			}
		} else if (GameState.pressed(33570834) || GameState.inRect(world.layers[0].x, world.layers[0].y,
				world.layers[0].viewWidth >> 1, GameApp.viewHeight - 36 >> 1)) {
			player.vx = -speed;
		} else if (GameState.pressed(67141704) || GameState.inRect(world.layers[0].x + world.layers[0].viewWidth >> 1, world.layers[0].y, world.layers[0].viewWidth >> 1,
				GameApp.viewHeight - 36 >> 1)) {
			player.vx = speed;
		} else {
			player.vx = 0;
		}

		if (GameState.pressed(33570834) || GameState.inRect(world.layers[0].x, world.layers[0].y,
				world.layers[0].viewWidth >> 1, GameApp.viewHeight - 36 >> 1)) {
			if (player.mirror == 0) {
				player.turn(2);
			}
		} else if (GameState.pressed(67141704) || GameState.inRect(world.layers[0].x + world.layers[0].viewWidth >> 1, world.layers[0].y, world.layers[0].viewWidth >> 1,
				GameApp.viewHeight - 36 >> 1)) {
			if (player.mirror == 2) {
				player.turn(2);
			}
		}

		return player.vx;
	}

	/**
	 * Clears effectId on the first frame that finds effectTicks already at 0, so an effect is
	 * painted for ticks + 1 frames.
	 */
	private final void updateEffect() {
		if (effectTicks > 0) {
			effectTicks--;
			return;
		}
		effectId = 0;
	}

	private final void setEffect(int id, int ticks) {
		effectId = (byte) id;
		effectTicks = (byte) ticks;
	}

	/**
	 * Scans world.actorsOf(0) in order and returns the takedown for the first live guard (kind 8,
	 * 9, 10 or 12 without bit 256) in position, storing that guard in targetActor. It returns -1
	 * and nulls targetActor when none qualifies. 12 and 15 come from behind, 13 and 18 face to
	 * face, and 14, 16 and 19 from above. 15, 16, 18 and 19 also need itemMask bits.
	 */
	private final byte chooseAction() {
		Actor[] actors = world.actorsOf(0);
		for (int i = 0; i < actors.length; ++i) {
			if ((actors[i].kind == 8 || actors[i].kind == 9 || actors[i].kind == 10 || actors[i].kind == 12)
					&& !GameApp.hasFlag(actors[i].flags[0], 256)) {
				int dx = Math.abs(actors[i].x - player.x);
				int dy = actors[i].y - player.y;
				// From behind: both face the same way, share y, are under 20 pixels apart, and the
				// player is on the side it faces. Under 15 pixels with bit 32768, the stronger 15
				// is chosen.
				if (actors[i].facing == player.facing && player.y == actors[i].y && dx < 20
						&& (player.facing == 2 ? player.x <= actors[i].x : player.x >= actors[i].x)) {
					targetActor = actors[i];
					if (dx < 15 && GameApp.hasFlag(itemMask, 32768)) {
						return 15;
					}
					return 12;
				}
				if (actors[i].facing != player.facing && player.y == actors[i].y && dx < 20
						&& (player.facing == 2 ? player.x <= actors[i].x : player.x >= actors[i].x)) {
					targetActor = actors[i];
					// Needs a clear strip 61 pixels wide, from 30 pixels behind to 30 ahead across
					// the player's hitbox height, and a solid 1x1 point under each end of it.
					if (dx < 10 && GameApp.hasFlag(itemMask, 262144)
							&& !overlapsSolid(player, -30, player.hitbox.rectY(0), 61, player.hitbox.rectHeight(0))
							&& overlapsSolid(player, -30, player.hitbox.rectY(0) + player.hitbox.rectHeight(0), 1, 1)
							&& overlapsSolid(player, 30, player.hitbox.rectY(0) + player.hitbox.rectHeight(0), 1, 1)) {
						return 18;
					}
					return 13;
				}
				// From above: the guard is 26 to 65 pixels lower and less than 15 pixels away
				// horizontally.
				if (dx < 15 && dy >= 26 && dy < 66) {
					targetActor = actors[i];
					// Farther than 4 pixels, or without hasFlag(itemMask, 589824), gives 14.
					// Otherwise 19 or 16 may apply. If neither does, the loop moves on to later
					// actors, and targetActor keeps this guard until the final reset.
					if (dx >= 5 || !GameApp.hasFlag(itemMask, 589824)) {
						return 14;
					}
					if (dy < 46 && GameApp.hasFlag(itemMask, 524288)
							&& !overlapsSolid(targetActor, player.facing == 2 ? -61 : 0, targetActor.hitbox.rectY(0), 62, targetActor.hitbox.rectHeight(0))
							&& overlapsSolid(targetActor, facingSpeed(-61), targetActor.hitbox.rectY(0) + targetActor.hitbox.rectHeight(0), 1, 1)
							&& overlapsSolid(targetActor, facingSpeed(15), targetActor.hitbox.rectY(0) + targetActor.hitbox.rectHeight(0), 1, 1)) {
						return 19;
					}
					if (GameApp.hasFlag(itemMask, 65536)) {
						return 16;
					}
				}
			}
		}
		targetActor = null;
		return -1;
	}

	/**
	 * Sets the probe's first hitbox rectangle to the given offset and size, places the probe on
	 * the actor and tests collision type 3. Each value is cast to byte, so it must stay within
	 * -128 to 127; chooseAction's 61 and 62 fit.
	 */
	private final boolean overlapsSolid(Actor actor, int offsetX, int offsetY, int width, int height) {
		probe.hitbox.kinds[0] = 3;
		probe.hitbox.data[0][0] = (byte) offsetX;
		probe.hitbox.data[0][1] = (byte) offsetY;
		probe.hitbox.data[0][2] = (byte) width;
		probe.hitbox.data[0][3] = (byte) height;
		probe.setPos(actor.px, actor.py);
		return world.collides(probe, 0, 3, true);
	}

	/**
	 * Line-of-sight test from (x1, y1) to (x2, y2). It is true when the segment meets rectangle 0
	 * of any group-0 actor, their rectangle 1 when the segment runs downward (y1 < y2), or a tile
	 * whose kind has bit 1, or bit 2 when running downward. Only tiles in the segment's bounding
	 * box are checked, clamped to the map.
	 */
	private final boolean overlapsSolid(int x1, int y1, int x2, int y2) {
		for (int i = world.groups[0].length - 1; i >= 0; --i) {
			Actor solid = world.groups[0][i];
			if (Hitbox.intersects(solid.hitbox.rectX(0) + solid.x, solid.hitbox.rectY(0) + solid.y, solid.hitbox.rectWidth(0), solid.hitbox.rectHeight(0), x1, y1, x2, y2)) {
				return true;
			}
			if (solid.hitbox.count > 1 && Hitbox.intersects(solid.hitbox.rectX(1) + solid.x, solid.hitbox.rectY(1) + solid.y, solid.hitbox.rectWidth(1), solid.hitbox.rectHeight(1), x1, y1, x2,
					y2) && y1 < y2) {
				return true;
			}
		}

		// Example with 16-pixel tiles: x1 = 40 and x2 = 10 give columns 0 to 2.
		int left;
		int right;
		if (x1 < x2) {
			left = x1 / world.tileWidth;
			right = x2;
		} else {
			left = x2 / world.tileWidth;
			right = x1;
		}
		right /= world.tileWidth;
		int top;
		int bottom;
		if (y1 < y2) {
			top = y1 / world.tileHeight;
			bottom = y2;
		} else {
			top = y2 / world.tileHeight;
			bottom = y1;
		}
		bottom /= world.tileHeight;
		if (left < 0) {
			left = 0;
		}
		if (right >= world.cols) {
			right = world.cols - 1;
		}
		if (top < 0) {
			top = 0;
		}
		if (bottom >= world.rows) {
			bottom = world.rows - 1;
		}

		int startX = left * world.tileWidth;
		int tileY = top * world.tileHeight;
		for (int row = top; row <= bottom; ++row) {
			int tileX = startX;
			for (int col = left; col <= right; ++col) {
				int tile = world.tileAt(col, row);
				if ((world.tileSets[0].kinds[tile] & 3) != 0) {
					int set;
					// The rectangle comes from the overlay's tile set at that cell, or from the
					// base layer's set when the overlay gives 0 and hasOverlay is false. The kind
					// bits are always read from set 0.
					if ((set = world.overlayAt(col, row)) == 0 && !world.hasOverlay(col, row)) {
						set = world.baseLayerAt(col, row);
					}
					if (Hitbox.intersects(world.tileSets[set].rectX(tile) + tileX, world.tileSets[set].rectY(tile) + tileY, world.tileSets[set].rectWidth(tile), world.tileSets[set].rectHeight(tile), x1, y1, x2,
							y2) && ((world.tileSets[0].kinds[tile] & 1) != 0 || (world.tileSets[0].kinds[tile] & 2) != 0 && y1 < y2)) {
						return true;
					}
				}
				tileX += world.tileWidth;
			}
			tileY += world.tileHeight;
		}

		return false;
	}

	/**
	 * Replaces flags[0]; for the player the word is first ANDed with playerFlagMask.
	 */
	private final void setFlagsOf(Actor actor, int flags) {
		if (actor == player) {
			flags &= playerFlagMask;
		}
		actor.flags[0] = flags;
	}

	private final void addFlagsOf(Actor actor, int flags) {
		if (actor == player) {
			flags &= playerFlagMask;
		}
		actor.flags[0] |= flags;
	}

	/**
	 * Clears the given bits. Example: -513 clears every bit except 512, since ~(-513) is 512.
	 */
	private static void clearFlagsOf(Actor actor, int flags) {
		actor.flags[0] &= ~flags;
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	/**
	 * Keeps the sign for facing 2 and negates it otherwise, so positive values point the way the
	 * actor faces. Example: facingSpeed(-4096) on a player facing 2 gives -4096.
	 */
	private final int facingSpeed(int speed) {
		return facingSpeed(player, speed);
	}

	private static int facingSpeed(Actor actor, int speed) {
		return actor.facing == 2 ? speed : -speed;
	}

	private static void setFacingSpeed(Actor actor, int speed) {
		actor.vx = actor.facing == 2 ? speed : -speed;
	}

	/**
	 * Takes an actor from template 7, sets animation, fixed-point position and mirror, and adds it
	 * to group 7, where updateExit removes it once its animation ends. Lifetime is only
	 * overwritten when positive, so spawnEffectAt's -1 keeps the template's own value.
	 */
	private final void spawnEffect(int anim, int px, int py, int mirror, int lifetime) {
		Actor effect = world.templates[7].acquire();
		effect.setAnim(anim);
		effect.setPos(px, py);
		effect.turn(mirror);
		if (lifetime > 0) {
			effect.lifetime = (byte) lifetime;
		}
		world.addActor(7, effect);
	}

	private final void spawnEffectAt(int anim, int px, int py, int mirror) {
		spawnEffect(anim, px, py, mirror, -1);
	}

	/**
	 * count must be at least 1, since the spread is 100 / count. kind above 1 fans coins across
	 * angles 40 to 140 at random speeds. Otherwise each coin is placed within ±16 pixels, retried
	 * until it neither touches the player nor a solid; after 16 tries it stays at px.
	 */
	private final void spawnCoins(int kind, int count, int px, int py) {
		int spread = 100 / count;
		for (int i = 0; i < count; ++i) {
			Actor coin = world.templates[2].acquire();
			if (kind > 1) {
				coin.lifetime = 10;
				// Each coin gets its own slice of the fan. Example: count 4 gives spread 25, so
				// coin 2 gets 40 + 50 plus randomRange(0, 25), shifted into fixed point. vy is
				// negated, so a positive sine sends the coin upward.
				int angle = GameApp.randomRange(0, spread) + i * spread + 40 << 8;
				int speed = GameApp.randomRange(10, 20);
				coin.vx = speed * FixedMath.cos(angle);
				coin.vy = -speed * FixedMath.sin(angle);
				coin.setPos(px, py);
			} else {
				int tries = 0;
				do {
					coin.setPos(px + (GameApp.randomRange(-16, 16) << 8), py);
				} while ((WorldMap.reach(player, 0, coin, 0, false) || world.collides(coin, 0, 1, false)) && ++tries < 16);
				if (tries == 16) {
					coin.setPos(px, py);
				}
			}
			world.addActor(5, coin);
		}
	}

	/**
	 * A roll below 5 from randomRange(0, 100) drops one coin 10 pixels above the actor's y. Kind 1
	 * places it near that spot rather than fanning it.
	 */
	private final void maybeDropItem(Actor actor) {
		if (GameApp.randomRange(0, 100) < 5) {
			spawnCoins(1, 1, actor.px, actor.y - 10 << 8);
		}
	}

	private final void setFlash(int index) {
		flashIndex = (byte) index;
		flashTicks = 0;
	}

	/**
	 * Sends every live guard in state 12, 1, 11 or 13 straight to attack (3). Guards in any other
	 * state keep it.
	 */
	private void alertEnemies() {
		Actor[] actors = world.actorsOf(0);
		for (int i = actors.length - 1; i >= 0; --i) {
			if ((actors[i].kind == 8 || actors[i].kind == 9 || actors[i].kind == 10 || actors[i].kind == 12)
					&& !GameApp.hasFlag(actors[i].flags[0], 256)
					&& (actors[i].state == 12 || actors[i].state == 1 || actors[i].state == 11 || actors[i].state == 13)) {
				actors[i].nextState = 3;
			}
		}
	}

	/**
	 * Opening adds 3 per frame until the offset is 38 or more, then marks the bars open. Closing
	 * subtracts 3 until 0, resets panelSide and marks them closed. The gauge moves 4 pixels (1024
	 * in fixed point) per step, down while opening and up while closing. Example: 0, 3, ..., 36,
	 * 39 takes 13 steps each way, so a full cycle returns the gauge to its start.
	 */
	private final void updatePanel() {
		if (nextPanelState != -1) {
			panelState = nextPanelState;
			panelTicks = 0;
			nextPanelState = -1;
		}

		switch (panelState) {
		case 2:// closing
			if (panelOffset > 0) {
				panelOffset -= 3;
				if (gaugeActor != null) {
					gaugeActor.nudge(0, -1024);
				}
			}
			if (panelOffset <= 0) {
				nextPanelState = 0;
				panelSide = 0;
			}
			break;
		case 3:// opening
			if (panelOffset < 38) {
				panelOffset += 3;
				if (gaugeActor != null) {
					gaugeActor.nudge(0, 1024);
				}
			}
			if (panelOffset >= 38) {
				nextPanelState = 1;
			}
			break;
		default:
			break;
		}

		panelTicks++;
	}

	/**
	 * One stepActor call at vy 4096 (16 pixels down) moves the actor until something stops it.
	 * Guards use it on state 0 and pickups on their first frame.
	 */
	private final void resetVertical(Actor actor) {
		actor.vy = 4096;
		world.stepActor(actor, -1, true);
	}

	/**
	 * Visits groups 9 down to 0, each from its last actor to its first, and dispatches on kind.
	 * Kind 0 always runs updatePlayer on the player field, kind -1 (trail copies) is skipped, and
	 * unlisted kinds only animate.
	 */
	private final void updateEntities() {
		for (int group = 9; group >= 0; --group) {
			Actor[] actors = world.groups[group];
			for (int i = actors.length - 1; i >= 0; --i) {
				Actor actor;
				switch ((actor = actors[i]).kind) {
				case -1:
					break;
				case 0:
					updatePlayer();
					break;
				case 2:
					updateNpc(actor);
					break;
				case 4:
					updateItem(actor);
					break;
				case 7:
					updateExit(actor);
					break;
				case 8:
				case 9:
					updatePatroller(actor);
					break;
				case 10:
					updateWalker(actor);
					break;
				case 11:
					updateProjectile(actor);
					break;
				case 12:
					updateEnemy(actor);
					break;
				case 13:
				case 14:
					updatePickup(actor);
					break;
				case 16:
					updateTrigger(actor);
					break;
				default:
					actor.animate();
					break;
				}
			}
		}
	}

	/**
	 * On its first frame, param bits 4-5 choose the exit's turn (6, 5 or 2). Afterwards the player
	 * touching it on screen in state 21, 29, 2 or 27 requests the level in param's low 4 bits
	 * through stage; 15 requests the -1 story page. Level 1 first needs purchase kind 0 unless it
	 * is already paid. A finished level whose score beats the stored one is saved and shown.
	 */
	private final void updateItem(Actor item) {
		switch (item.state) {
		case 0:
			switch (item.param >> 4 & 3) {
			case 0:
				item.turn(6);
				break;
			case 1:
				item.turn(5);
				break;
			case 2:
				item.turn(2);
				break;
			default:
				break;
			}
			item.state = 1;
			break;
		case 1: {
			int target;
			if (item.onScreen && (target = item.param & 0xf) != 0
					&& WorldMap.reach(item, 0, player, 0, false)
					&& (player.state == 21 || player.state == 29 || player.state == 2 || player.state == 27)) {
				boolean finished = false;
				if (target == 15) {
					stage = -1;
					finished = true;
				} else {
					stage = (byte) target;
					if (mode != 8) {
						if (stage == 1) {
							// GameState.reset(0) runs before preparePurchase reads the paid count.
							GameState.reset(0);
							if (preparePurchase(0)) {
								pendingMode = 8;
							} else {
								finished = true;
							}
						} else {
							finished = true;
						}
					}
				}
				int score;
				// 25 for level 5 and 15 for the others, written to vars[4 + levelIndex] only when
				// it is higher than the stored byte.
				if (finished && (score = (levelIndex == 5) ? 25 : 15) > GameState.vars[4 + levelIndex]) {
					GameState.vars[4 + levelIndex] = (byte) score;
					GameState.save(0);
					new ScoreForm(0, levelIndex, score).showForm();
				}
			}
			break;
		}
		default:
			break;
		}
		item.animate();
	}

	/**
	 * In state 0 the shot falls under gravity of 512 per frame. slope is |vy|·10/|vx|, so 4 means
	 * |vy| is 0.4 of |vx|; a steep fall picks frame 2 and a shallow rise frame 1. A 256 result
	 * hits the player (state 20) and the shot is removed on its next frame. A 142 result parks it
	 * in state 2.
	 */
	private final void updateProjectile(Actor shot) {
		switch (shot.state) {
		case 0: {
			shot.vy += 512;
			int slope = Math.abs(shot.vy * 10 / shot.vx);
			if (shot.vy > 0 && slope >= 4) {
				shot.setAnim(0, 2);
			} else if (shot.vy < 0 && slope < 4) {
				shot.setAnim(0, 1);
			}

			int hit;
			// stepActor gets 2 as its second argument, or -1 while the player has bit 131072.
			if (GameApp.hasFlag(hit = world.stepActor(shot, GameApp.hasFlag(player.flags[0], 131072) ? -1 : 2, true), 256)) {
				player.nextState = 20;
				player.vx = 0;
				shot.state = 1;
				return;
			}
			if (GameApp.hasFlag(hit, 142)) {
				shot.state = 2;
			}
			break;
		}
		case 1:
			world.removeActor(3, shot);
			break;
		case 2:
			// The post-increment test removes the shot once stateTicks passes 10, on the 12th
			// frame in this state when counting starts at 0.
			if (shot.stateTicks++ > 10) {
				world.removeActor(3, shot);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Bobs around the base py by 2·FixedMath.sin, phased by frame count plus phase·8. Touching it
	 * opens hint line param of scripts.pak entry 2 in mode 7. It stays disarmed until the player
	 * steps away, so each visit shows the hint once.
	 */
	private final void updateTrigger(Actor trigger) {
		trigger.y = (short) (trigger.py + 2 * FixedMath.sin(GameState.frameCount() + (trigger.phase << 3) << 8 << 4) >> 8);
		switch (trigger.state) {
		case 0:
			if (WorldMap.reach(player, 0, trigger, 1, false)) {
				dialog = new Dialog(1, areaWidth - 20, Math.max(GameApp.textHeight, 32), -1, 0, 0, 2);
				dialog.options[3] = -1;
				dialog.setText(GameApp.split(GameApp.readEntry("/scripts.pak", 2), '\n')[trigger.param]);
				pendingMode = 7;
				trigger.state = 1;
			}
			break;
		case 1:
			if (!WorldMap.reach(player, 0, trigger, 1, false)) {
				trigger.state = 0;
			}
			break;
		default:
			break;
		}
	}

	private final void updateNpc(Actor npc) {
		if (npc.param > 0) {
			switch (npc.state) {
			case 0:
				npc.setAnim(npc.param - 1);
				return;
			case 1:
				npc.setPos(npc.owner.px, npc.owner.y + (world.tileHeight >> 1) << 8);
				if (npc.owner.phase == 0) {
					npc.state = 2;
				}
				return;
			case 2:
				npc.vy += 512;
				npc.applyGravity();
				if (npc.y >= world.mapHeight - world.tileHeight - (world.tileHeight >> 1)) {
					npc.setPos(npc.px, world.mapHeight - world.tileHeight - (world.tileHeight >> 1) << 8);
					npc.state = 3;
				}
				return;
			case 3:
				if (npc.param < 3) {
					npc.param = 0;
					return;
				}
				spawnCoins(npc.param - 1, GameApp.randomRange(1, 5), npc.px, npc.py);
				world.removeActor(5, npc);
				return;
			default:
				return;
			}
		}

		// With param 0, variants 0 and 1 bob and give one continue (up to 9) when touched, 2 and 3
		// do nothing, and the rest are removed when their animation ends.
		switch (npc.variant) {
		case 0:
		case 1:
			npc.y = (short) (npc.py + 2 * FixedMath.sin(GameState.frameCount() + (npc.phase << 3) << 8 << 4) >> 8);
			if (WorldMap.reach(player, 0, npc, 0, false)) {
				if (continuesLeft < 9) {
					continuesLeft++;
				}
				world.removeActor(5, npc);
			}
			return;
		case 2:
		case 3:
			return;
		default:
			if (npc.isDone()) {
				world.removeActor(5, npc);
			}
			return;
		}
	}

	/**
	 * Kinds 13 and 14. On the first frame the pickup drops onto what is below. Later, a release of
	 * 4100 while on screen, touching the pickup (player rectangle 0 against its rectangle 1) and
	 * bit 512 start player state 24 and clear that bit.
	 */
	private final void updatePickup(Actor pickup) {
		pickup.animate();
		if (pickup.state == 0) {
			resetVertical(pickup);
			pickup.state = 1;
		}

		if (pickup.onScreen && GameState.released(4100) && GameApp.hasFlag(player.flags[0], 512) && WorldMap.reach(player, 0, pickup, 1, false)) {
			clearFlagsOf(player, 512);
			player.nextState = 24;
		}
	}

	/**
	 * Removes a group-7 actor once its animation ends. Mode 1 calls this directly, since
	 * updateEntities does not run there.
	 */
	private final void updateExit(Actor actor) {
		if (actor.isDone()) {
			world.removeActor(7, actor);
		}
	}

	/**
	 * Near means within two view widths and two view heights of the camera centre, and with no
	 * layers every actor counts as near. Example: a view 176 wide skips actors 352 or more pixels
	 * from the centre horizontally.
	 */
	private final boolean isNearCamera(Actor actor) {
		if (world.layers.length != 0
				&& (Math.abs(world.layers[0].mapX + (world.layers[0].viewWidth >> 1) - actor.x) >= world.layers[0].viewWidth << 1
						|| Math.abs(world.layers[0].mapY + (world.layers[0].viewHeight >> 1) - actor.y) >= world.layers[0].viewHeight << 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Plays the keyframes of the current takedown (actionId 12 to 19) from modeTicks, spawning
	 * effects, flashes and nudges on fixed frames. Each player.delay written here covers the gap
	 * to the next keyframe, since mode 1 ends once the delay runs out and the animation is done.
	 */
	private final void playScriptStep() {
		switch (actionId) {
		case 12:
			switch (modeTicks) {
			case 0:
				player.vx = facingSpeed(-2048);
				world.stepActor(player, -1, false);
				break;
			case 1:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				targetActor.setAnim(4, 0);
				break;
			case 5:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 14:
				setEffect(3, 2);
				player.delay = 10;
				spawnEffectAt(3, player.px + facingSpeed(1280), player.py - 7168, player.mirror);
				break;
			case 26:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 34:
				player.delay = 4;
				break;
			case 38:
				player.delay = 4;
				break;
			default:
				break;
			}
			// Hit effects on the target every third frame, on 15, 18, ..., 36.
			if (modeTicks >= 14 && modeTicks < 38 && modeTicks % 3 == 0) {
				spawnEffect(5, targetActor.px, targetActor.py - 7424, targetActor.mirror, 3);
			}
			return;
		case 13:
			switch (modeTicks) {
			case 1:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 5:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 13:
				setEffect(3, 2);
				player.delay = 10;
				spawnEffectAt(2, player.px, player.py - 5120, 0);
				targetActor.setAnim(4, 0);
				break;
			case 25:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 33:
				player.delay = 4;
				break;
			case 37:
				player.delay = 4;
				break;
			default:
				break;
			}
			if (modeTicks >= 13 && modeTicks < 37 && modeTicks % 3 == 0) {
				spawnEffect(5, targetActor.px, targetActor.py - 7424, player.mirror, 3);
			}
			return;
		case 14:
			switch (modeTicks) {
			case 0:
				player.delay = 4;
				player.nudge(0, -7168);
				targetActor.setAnim(0);
				break;
			case 4:
				player.nudge(0, 1280);
				break;
			case 5:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 9:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 17:
				setEffect(3, 2);
				player.delay = 10;
				spawnEffectAt(3, player.px, player.py - 2304, player.mirror);
				break;
			case 27:
				player.delay = 4;
				break;
			case 31:
				player.nudge(0, 768);
				break;
			case 34:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 42:
				player.delay = 4;
				break;
			case 46:
				player.delay = 4;
				break;
			default:
				break;
			}
			if (modeTicks >= 27 && modeTicks < 31) {
				player.vy += 512;
				player.applyGravity();
			}
			if (modeTicks >= 17 && modeTicks < 46 && modeTicks % 3 == 0) {
				spawnEffect(5, targetActor.px, targetActor.py - 7424, player.mirror, 3);
			}
			return;
		case 15: {
			// Template 6 becomes a helper actor. It is added to group 2 at frame 25, moved by hand
			// until 29, held while the target shakes (29 to 52), moved back from 53 and removed at
			// 58. Nulling the local only stops its animate call that frame.
			Actor helper = world.templates[6];
			switch (modeTicks) {
			case 0:
				player.vx = facingSpeed(-2048);
				world.stepActor(player, -1, false);
				break;
			case 1:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 5:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 13:
				setEffect(3, 2);
				targetActor.setAnim(4, 0);
				targetActor.nudge(0, -3072);
				spawnEffectAt(3, targetActor.px, targetActor.py - 5120, targetActor.mirror);
				break;
			case 16:
				player.delay = 8;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 25:
				player.delay = 39;
				targetActor.vy = -2560;
				helper.setPos(player.px + facingSpeed(-3584), player.py - 5376);
				world.addActor(2, helper);
				break;
			case 26:
				helper.nudge(0, -5376);
				break;
			case 27:
				helper.nudge(facingSpeed(256), -1536);
				break;
			case 28:
				helper.nudge(facingSpeed(1280), -1536);
				break;
			case 29:
				setEffect(4, 24);
				helper.nudge(facingSpeed(3840), -1536);
				break;
			case 53:
				targetActor.setPos(targetActor.px, targetActor.py);
				helper.nudge(facingSpeed(768), 1280);
				break;
			case 54:
				helper.nudge(facingSpeed(256), 1280);
				break;
			case 55:
				helper.nudge(0, 2048);
				break;
			case 56:
				helper.nudge(facingSpeed(-768), 1280);
				break;
			case 57:
				helper.nudge(facingSpeed(-1536), 1280);
				break;
			case 58:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				world.removeActor(2, helper);
				helper = null;
				break;
			case 66:
				player.delay = 4;
				break;
			case 70:
				player.delay = 14;
				break;
			default:
				break;
			}
			if (helper != null) {
				helper.animate();
			}
			if ((modeTicks >= 25 && modeTicks <= 29) || (modeTicks >= 53 && modeTicks <= 59)) {
				targetActor.applyGravity();
				targetActor.animate();
				targetActor.animate();
				targetActor.vy += 512;
			}
			if (modeTicks >= 29 && modeTicks < 53) {// shake the target
				// x and y are jittered pixel copies of px and py, which stay put, so the shake
				// does not drift.
				targetActor.x = (short) (FixedMath.toPixels(targetActor.px) + GameApp.randomRange(-2, 2));
				targetActor.y = (short) (FixedMath.toPixels(targetActor.py) + GameApp.randomRange(-2, 2));
				if (modeTicks % 2 == 0) {
					spawnEffectAt(5, targetActor.px, targetActor.py - 6144, GameApp.randomRange(0, 1) << 1);
				} else {
					spawnEffect(7, targetActor.x + GameApp.randomRange(-10, 10) << 8, targetActor.y - 20 + GameApp.randomRange(-10, 10) << 8, 0, 3);
				}
			}
			if (modeTicks > 70 && modeTicks < 80 && modeTicks % 3 == 0) {
				spawnEffect(5, targetActor.px, targetActor.py - 7424, targetActor.mirror, 3);
			}
			return;
		}
		case 16:
			switch (modeTicks) {
			case 0:
				player.nudge(0, -6400);
				break;
			case 1:
				player.delay = 4;
				break;
			case 5:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 9:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 17:
				setEffect(3, 2);
				player.delay = 10;
				spawnEffectAt(2, player.px, player.py - 2048, player.mirror);
				break;
			case 27:
				player.delay = 4;
				break;
			case 31:
				player.nudge(0, 1280);
				break;
			case 34:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 42:
				player.delay = 4;
				break;
			case 46:
				player.delay = 4;
				break;
			default:
				break;
			}
			if (modeTicks >= 27 && modeTicks < 31) {
				player.vy += 512;
				player.applyGravity();
			}
			if (modeTicks >= 17 && modeTicks < 46 && modeTicks % 3 == 0) {
				spawnEffect(5, targetActor.px, targetActor.py - 7424, 0, 3);
				spawnEffect(5, targetActor.px, targetActor.py - 7424, 2, 3);
			}
			return;
		// From frame 13 to 43 the player slides 15 pixels a frame with the trail on. A 4-frame
		// cycle, step = (modeTicks - 12) % 4, turns the target at 0, hits it at 1 and turns the
		// player at 3. Example: frame 13 hits, 15 turns the player and 16 turns the target.
		case 18:
			switch (modeTicks) {
			case 0:
				player.nudge(facingSpeed(-3840), 0);
				break;
			case 1:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 5:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 13:
				showTrail = true;
				player.delay = 31;
				targetActor.setAnim(4, 0);
				break;
			case 44:
				showTrail = false;
				player.delay = 7;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 51:
				spawnEffectAt(2, targetActor.px, targetActor.py - 5120, 0);
				setEffect(3, 2);
				break;
			case 53:
				setEffect(1, 13);
				break;
			case 54:
				player.delay = 10;
				break;
			case 55:
				setFacingSpeed(player, 768);
				break;
			case 66:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 74:
				player.delay = 4;
				break;
			case 78:
				player.delay = 12;
				break;
			case 88:
				spawnEffect(5, targetActor.px, targetActor.py - 6144, targetActor.mirror, 3);
				break;
			default:
				break;
			}
			if (modeTicks >= 51 && modeTicks <= 52) {
				player.nudge(facingSpeed(3072), 0);
			}
			if (modeTicks >= 53 && modeTicks <= 54) {
				player.nudge(facingSpeed(768), 0);
			}
			if (modeTicks >= 13 && modeTicks < 44) {
				player.nudge(facingSpeed(3840), 0);
				int step;
				if ((step = (modeTicks - 13 + 1) % 4) == 0) {
					targetActor.turn(2);
				} else if (step == 1) {
					spawnEffectAt(GameApp.randomRange(0, 2) == 0 ? 2 : 3, targetActor.px, targetActor.py - 5120, GameApp.randomRange(0, 1) << 1);
					spawnEffect(7, targetActor.x + GameApp.randomRange(-5, 5) << 8, targetActor.y - 20 + GameApp.randomRange(-10, 10) << 8, 0, 3);
					setEffect(3, 2);
				} else if (step == 3) {
					player.turn(2);
				}
			}
			if (modeTicks >= 55 && modeTicks <= 59) {
				world.stepActor(player, -1, false);
			}
			if (modeTicks >= 78 && modeTicks < 82) {
				spawnEffect(6, targetActor.x + GameApp.randomRange(-5, 5) << 8, targetActor.y - 20 + GameApp.randomRange(-10, 10) << 8, 0, 3);
			}
			return;
		// Lifts the player 28 pixels and moves it backward by hand over frames 7 to 12, while the
		// target is launched at 8 and falls in two windows. The hit lands at 25, followed by a
		// short run-out stepped at 29 to 33.
		case 19:
			switch (modeTicks) {
			case 0:
				player.delay = 2;
				player.nudge(0, -7168);
				targetActor.setAnim(4, 7);
				break;
			case 2:
				player.delay = 4;
				player.nudge(0, 1280);
				break;
			case 6:
				player.nudge(0, -1280);
				break;
			case 7:
				player.nudge(facingSpeed(-1792), -3328);
				break;
			case 8:
				player.nudge(facingSpeed(-2560), 1024);
				targetActor.vy = -2304;
				targetActor.restart();
				break;
			case 9:
				player.nudge(facingSpeed(-4864), 1792);
				break;
			case 10:
				player.nudge(facingSpeed(-768), 3584);
				break;
			case 11:
				player.nudge(facingSpeed(-1024), 1536);
				break;
			case 12:
				player.nudge(facingSpeed(-768), 2560);
				break;
			case 13:
				player.delay = 12;
				spawnEffectAt(0, player.px, player.py - 5120, 0);
				spawnEffectAt(0, player.px, player.py - 5120, 2);
				break;
			case 17:
				spawnEffectAt(1, player.px, player.py - 5120, 0);
				break;
			case 25:
				spawnEffectAt(2, targetActor.px, player.py - 5120, 0);
				setEffect(3, 2);
				break;
			case 27:
				setEffect(1, 27);
				break;
			case 28:
				player.delay = 10;
				break;
			case 29:
				setFacingSpeed(player, 768);
				break;
			case 40:
				player.delay = 6;
				spawnEffectAt(4, player.px, player.py - 8960, player.mirror);
				break;
			case 48:
				player.delay = 4;
				break;
			case 52:
				player.delay = 12;
				break;
			case 62:
				spawnEffect(5, targetActor.px, targetActor.py - 7424, targetActor.mirror, 3);
				break;
			default:
				break;
			}
			if (modeTicks >= 25 && modeTicks <= 26) {
				player.nudge(facingSpeed(5120), 0);
			}
			if (modeTicks >= 27 && modeTicks <= 28) {
				player.nudge(facingSpeed(768), 0);
			}
			if (modeTicks >= 52 && modeTicks < 56) {
				spawnEffect(6, targetActor.x + GameApp.randomRange(-5, 5) << 8, targetActor.y - 20 + GameApp.randomRange(-10, 10) << 8, 0, 3);
			}
			if (modeTicks >= 29 && modeTicks <= 33) {
				world.stepActor(player, -1, false);
			}
			if ((modeTicks >= 8 && modeTicks <= 13) || (modeTicks >= 23 && modeTicks <= 26)) {
				targetActor.applyGravity();
				targetActor.animate();
				targetActor.vy += 512;
			}
			return;
		default:
			return;
		}
	}

	// prepares the SMS purchase dialog; false when nothing is left to buy
	private final boolean preparePurchase(int kind) {
		DeviceInfo device = new DeviceInfo(GameApp.midlet);
		int platform = DeviceInfo.getPlatform();
		// Price per message is 2 for kind 1, and 2 or 4 for kind 0 depending on the platform. With
		// totals of 4 and 2, kind 0 needs 2 messages on platform 0 and 1 elsewhere, and kind 1
		// needs 1. The paid counts are GameState.vars[2] and vars[3].
		int unitPrice = 2;
		switch (kind) {
		case 0:
			unitPrice = platform == 0 ? 2 : 4;
			break;
		case 1:
			unitPrice = 2;
			break;
		default:
			break;
		}

		int totalPrice = 0;
		byte paid = 0;
		switch (kind) {
		case 0:
			totalPrice = 4;
			paid = GameState.vars[2];
			break;
		case 1:
			totalPrice = 2;
			paid = GameState.vars[3];
			break;
		default:
			break;
		}

		// When the paid count equals the number needed, nothing is left to buy. update adds one to
		// the count after each confirmed send.
		if (paid == totalPrice / unitPrice) {
			return false;
		}
		// Platform 0 gets its codes from the static DeviceInfo.getCodes for the unit price, other
		// platforms from the device instance with kind + 1. Element 0 becomes the message and
		// element 1 the number.
		String[] codes = platform == 0 ? DeviceInfo.getCodes(unitPrice) : device.getCodes(kind + 1, 16);
		smsCommand = codes[0];
		smsNumber = codes[1];

		String[] lines = GameApp.split(GameApp.readEntry("/s.pak", 0), '\n');
		if (platform == 0) {
			smsCommand = smsCommand + " " + lines[3] + " " + lines[6] + " " + DeviceInfo.getOperator() + " "
					+ DeviceInfo.getImsi() + " " + DeviceInfo.getModel()
					+ " " + DeviceInfo.getNetwork() + " " + DeviceInfo.getVersion() + " ";
			switch (kind) {
			case 0:
				smsCommand = smsCommand + lines[4] + " 00";
				break;
			case 1:
				smsCommand = smsCommand + lines[5] + " 01";
				break;
			default:
				break;
			}
			smsCommand = smsCommand + " " + lines[6];
		}


		messageDialog = new Dialog(0,
				GameApp.screenWidth - 24 - 24,
				GameApp.screenHeight - 24 - 24,
				-1,
				0,
				0, 2);
		String template = null;
		switch (kind) {
		case 0:
			template = lines[0];
			break;
		case 1:
			template = lines[1];
			break;
		default:
			break;
		}
		String text = template;
		text = replaceToken(text, "{0}", "" + totalPrice);
		text = replaceToken(text, "{1}", "" + (totalPrice / unitPrice));
		text = replaceToken(text, "{2}", "" + unitPrice);
		if (paid > 0) {
			String progress = lines[2];
			progress = replaceToken(progress, "{0}", "" + paid);
			progress = replaceToken(progress, "{1}", ""
					+ ((totalPrice / unitPrice) - paid));
			text = text + '\n' + progress;
		}

		messageDialog.setText(text);
		for (int i = lines.length; --i >= 0;) {
			lines[i] = null;
		}
		return true;
	}

	/**
	 * Replaces every occurrence by rebuilding the string around the first match until none is
	 * left, appending the tail only when text follows the token. Example: "{0} of {0}" with "2"
	 * gives "2 of 2".
	 */
	private static String replaceToken(String text, String token, String value) {
		int index;
		while ((index = text.indexOf(token)) != -1) {
			text = text.substring(0, index)
					+ value
					+ (index + token.length() < text.length() ? text
							.substring(index + token.length()) : "");
		}
		return text;
	}

	private final void closeMessage() {
		messageDialog = null;
		smsCommand = null;
		smsNumber = null;
	}

	/**
	 * Returns 1 only after the dialog has finished, with held(65536) and a sendSms result of 1.
	 * Returns 2 on held(131072) while the dialog is still running. Otherwise it clears input and
	 * returns 0, so a failed send also yields 0.
	 */
	private final int getMessageChoice() {
		if (messageDialog.isFinished()) {
			if (GameState.held(65536) && GameApp.sendSms(smsCommand, smsNumber) == 1) {
				return 1;
			}
		} else if (GameState.held(131072)) {
			return 2;
		}

		GameState.clearInput();
		return 0;
	}

	/**
	 * Fills the screen, centres the prompt dialog, and draws two fixed labels from the same
	 * bottom-right reference point, told apart by their last argument (36 and 40).
	 */
	private final void paintMessage(Graphics g) {
		if (messageDialog != null) {
			GameState.fillScreen(g, 0);
			messageDialog.draw(g, GameApp.screenWidth - messageDialog.width >> 1,
					GameApp.screenHeight - messageDialog.height >> 1);
			GameApp.drawLabel(g, "\u786e\u5b9a", -1, 0, 1, 0, GameApp.screenWidth - 2, GameApp.screenHeight - 1, 170, 36);
			GameApp.drawLabel(g, "\u8fd4\u56de", -1, 0, 1, 0, GameApp.screenWidth - 2, GameApp.screenHeight - 1, 170, 40);
		}
	}

	/**
	 * Reads the ticker text from s.pak entry 3 and measures its width once.
	 */
	private final void loadIntro() {
		introText = GameApp.readText(GameApp.readEntry("/s.pak", 3));
		introTextWidth = GameApp.textWidth(introText);
	}

	private final void resetIntroScroll() {
		introScroll = 0;
	}

	/**
	 * Draws the text at screenWidth - introScroll on the bottom text line and advances one pixel
	 * per paint in mode 0. It stops after screenWidth + width pixels, when the text is past the
	 * left edge. Example: a 240-pixel screen with 300-pixel text runs for 540 paints.
	 */
	private final void paintIntro(Graphics g) {
		if (introScroll < GameApp.screenWidth + introTextWidth) {
			GameApp.drawString(g, introText, GameApp.screenWidth
					- introScroll, GameApp.screenHeight
					- GameApp.textHeight, -1, 0, 0);
			introScroll++;
		}
	}
}
