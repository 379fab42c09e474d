/*
 * Handles several menu scenes, choosing behaviour by which file name scenePath contains: cover,
 * intro, mainmenu, back or gsetting. onEnterScene sets up the scene, onTick animates the intro
 * slideshow and the back prompt, onButtonPressed acts on the focused button, and onLeaveScene
 * writes choices back to PropertyFile. selectedCourse and selectedPlayer are read on entering the
 * main menu, changed by its arrow buttons and saved on leaving it.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.ApplicationScene;
import com.dorrenix.nineholegolf.App;

public final class IntroMenuScreen extends ApplicationScene implements
		CommandHandler {

	public int selectedCourse;
	public int selectedPlayer;
	public App app;
	private float introTime;
	private String[] sceneImages;

	/**
	 * Registers itself as the scene's command handler in place of the default one.
	 */
	public IntroMenuScreen(App app) {
		this.app = app;
		this.commandHandler = this;
		this.useDefaultHandler = false;
	}

	public final boolean onEnterScene() {
		String path;
		int found;
		// Branches are tested in order, and the first name found wins.
		if ((found = (path = this.scenePath).indexOf("cover.txt")) != -1) {
			DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
			Sprite versionText = gui.findChild("txtVerion");
			versionText.setText("Version " + "1.0");
		} else if ((found = path.indexOf("intro.txt")) != -1) {
			String[] names;
			int count = (names = App.sceneName).length;
			this.sceneImages = new String[count];
			for (int i = 0; i < count; ++i) {
				// One image path per course name, indexed like App.sceneName, for the slideshow.
				this.sceneImages[i] = "/scenes/" + names[i] + ".gif";
			}
			ManagedResource music = this.getResource("titleMusic");
			music.play();
			this.startAnimation();
		} else if ((found = path.indexOf("mainmenu.txt")) != -1) {
			DirectionalPad gui = (DirectionalPad) this.findControl("sceneGUI");
			// Stored selections are parsed back; a non-numeric value throws NumberFormatException.
			this.selectedCourse = Integer.parseInt(PropertyFile.getBuffer(
					"courseSelected").toString());
			this.selectedPlayer = Integer.parseInt(PropertyFile.getBuffer(
					"playerSelected").toString());
			this.showCourse(this.selectedCourse);
			this.showPlayer(this.selectedPlayer);
			gui.findChild("btnLastCourse");
			gui.findChild("btnNextCourse");
			gui.findChild("btnLastPlayer");
			gui.findChild("btnNextPlayer");
			this.startAnimation();
		} else if ((found = path.indexOf("back.txt")) != -1) {
			this.startAnimation();
		} else if ((found = path.indexOf("gsetting.txt")) != -1) {
			DirectionalPad gui = (DirectionalPad) this.findControl("sceneGUI");
			// Without it, graphicsEngine is forced to index 1, and the rdoM3G option is restyled
			// and relabelled.
			if (!Activity.m3gAvailable) {
				this.setSelectedIndex("graphicsEngine", "sceneGUI", 1);
				Sprite m3gOption = gui.findChild("rdoM3G");
				m3gOption.mode = 0;
				m3gOption.color = 8421504;
				CharBuffer label = m3gOption.text;
				label.setText("M3G (Unavailable)");
			}

			this.repaint();
		} else {
			this.repaint();
		}

		return true;
	}

	public final boolean onLeaveScene() {
		String path;
		int found;
		if ((found = (path = this.scenePath).indexOf("mainmenu")) != -1) {
			PropertyFile.put("courseSelected", String.valueOf(this.selectedCourse));
			PropertyFile.put("playerSelected", String.valueOf(this.selectedPlayer));
			this.saveSettings();
		} else if ((found = path.indexOf("gsetting")) != -1) {
			// Sound is enabled when soundEffect has index 0; graphicsEngine index 0 maps to engine
			// type 1, and any other index to 0.
			ManagedResource.setSoundEnabled(PropertyFile.getInt("soundEffect",
					"selected") == 0);
			this.app.graphicsEngineType = PropertyFile.getInt("graphicsEngine",
					"selected") == 0 ? 1 : 0;
		}

		return true;
	}

	private void showCourse(int course) {
		DirectionalPad gui = (DirectionalPad) this.findControl("sceneGUI");
		String[] fields = { "name", "score", "timestamp" };
		String[] headers = { "Player", "Score", "Date" };
		// Scores come from selectedCourse while the preview below uses course; every caller passes
		// selectedCourse, so both match.
		ScoreStore.drawScores(App.sceneName[this.selectedCourse],
				gui.findChild("sptScoreBox"), fields, headers, ColorUtil.rgb(150,
						60, 80), 16777215, 16777215,
						ColorUtil.rgb(240, 255, 170), ColorUtil
								.rgb(240, 220, 220));
		Sprite preview = gui.findChild("sptCoursePreview");
		String sceneName = App.sceneName[course];
		BitmapImage image = ImageLoader.load("/scenes/" + sceneName + ".gif", false);
		image.setSize(preview.width, preview.height);
		preview.image = image;
		preview.setText(sceneName);
	}

	private void showPlayer(int player) {
		DirectionalPad gui = (DirectionalPad) this.findControl("sceneGUI");
		Sprite preview = gui.findChild("sptPlayerPreview");
		// Character files are numbered from 1: player 0 loads character1.gif.
		BitmapImage image = ImageLoader.load("/characters/character"
				+ (player + 1) + ".gif", false);
		image.setSize(preview.width, preview.height);
		preview.image = image;
	}

	public final void onTick(float delta) {
		String path;
		int found;
		if ((found = (path = this.scenePath).indexOf("intro.txt")) != -1) {
			DirectionalPad gui = (DirectionalPad) this.findControl("sceneGUI");
			// introTime advances by three times delta; slide changes once per cosine period, at
			// introTime π, 3π and so on.
			this.introTime += delta * 3.0F;
			int slide = (int) ((this.introTime + 3.1415927F) / 6.2831855F);
			// fade is (cos + 1) * 1.5 clamped to 1, so the slide is fully opaque while the cosine
			// is at least -1/3 and fades only near -1. At introTime π, fade 0 gives alpha 255, a
			// fully transparent frame, which is when the slide switches.
			float fade = (MathUtil.cos(this.introTime) + 1.0F) * 1.5F;
			if (fade > 1.0F) {
				fade = 1.0F;
			}

			int alpha = (int) ((1.0F - fade) * 255.0F);
			int sceneCount = App.sceneName.length;
			// Each tick the current slide is loaded, sized to the sprite's frame and copied into
			// it before alpha is applied.
			GifFrame frame = gui.findChild("sptSlide").image.frame;
			BitmapImage image;
			(image = ImageLoader.load(this.sceneImages[slide % sceneCount], false))
					.setSize(frame.width, frame.height);
			GifFrame.blit(frame, image.frame);
			setFrameAlpha(frame, alpha);
		} else if ((found = path.indexOf("back.txt")) != -1) {
			// Scrolls the prompt upwards and wraps it back to the bottom.
			Control prompt = (DirectionalPad) this.findControl("scenePrompt");
			int step;
			// Moves at least one pixel per tick, so small deltas still scroll.
			if ((step = (int) (delta * Desktop.scaleToView(40))) < 1) {
				step = 1;
			}

			prompt.y -= step;
			if (prompt.y < -prompt.height) {
				prompt.y = this.viewHeight;
			}
		}

	}

	/**
	 * Sets every pixel's top byte to 255 - alpha and keeps the colour bits: alpha 0 leaves pixels
	 * opaque, alpha 255 makes them invisible, and hasAlpha is true for any non-zero alpha.
	 */
	private static void setFrameAlpha(GifFrame frame, int alpha) {
		frame.hasAlpha = alpha != 0;
		int[] pixels = frame.pixels;
		int end = frame.offset;
		end += frame.size;

		for (int i = frame.offset; i < end; ++i) {
			pixels[i] = 16777215 & pixels[i]
					| (255 - alpha) << 24;
		}

	}

	public final void onButtonPressed(int command) {
		Node3D node;
		// Only command 1 with a focused node is handled; the node's name picks the action.
		if (command != 1) {
			return;
		}

		if ((node = this.getFocusedNode()) == null) {
			return;
		}

		CharBuffer name;
		if ((name = node.nameTable).compareTo("btnEntryUp") == 0) {
			int itemCount = this.getItemCount("entrySelection", "sceneGUI");
			int selection = this.getSelectedIndex("entrySelection");
			// Moving up from the first entry wraps to the last: with 4 items, 0 becomes 3.
			if (--selection < 0) {
				selection = itemCount - 1;
			}

			this.setSelectedIndex("entrySelection", "sceneGUI", selection);
		} else if (name.compareTo("btnEntryDown") == 0) {
			int itemCount = this.getItemCount("entrySelection", "sceneGUI");
			int selection = this.getSelectedIndex("entrySelection");
			// Moving down from the last entry wraps to 0.
			if (++selection > itemCount - 1) {
				selection = 0;
			}

			this.setSelectedIndex("entrySelection", "sceneGUI", selection);
		} else {
			if (name.compareTo("btnEntryEnter") == 0) {
				// Enter acts on the selected list item's name, not the button's.
				if ((node = this.getSelectedItem("entrySelection", "sceneGUI")) != null) {
					this.handleEntryButton(node.nameTable);
				}

				return;
			}

			if (name.compareTo("btnExit") == 0) {
				Application.exit();
			} else {
				if (name.compareTo("btnLastCourse") == 0) {
					--this.selectedCourse;
					// Courses cycle through 0 to 2; going below 0 wraps to 2.
					if (this.selectedCourse < 0) {
						this.selectedCourse = 2;
					}

					this.showCourse(this.selectedCourse);
					this.repaint();
					return;
				}

				if (name.compareTo("btnNextCourse") == 0) {
					++this.selectedCourse;
					if (this.selectedCourse > 2) {
						this.selectedCourse = 0;
					}

					this.showCourse(this.selectedCourse);
					this.repaint();
				} else {
					if (name.compareTo("btnLastPlayer") == 0) {
						--this.selectedPlayer;
						// Players cycle between 0 and 1.
						if (this.selectedPlayer < 0) {
							this.selectedPlayer = 1;
						}

						this.showPlayer(this.selectedPlayer);
						this.repaint();
						return;
					}

					if (name.compareTo("btnNextPlayer") == 0) {
						++this.selectedPlayer;
						if (this.selectedPlayer > 1) {
							this.selectedPlayer = 0;
						}

						this.showPlayer(this.selectedPlayer);
						this.repaint();
					} else if (name.compareTo("btnStartGame") == 0) {
						this.app.startGame(this.selectedCourse,
								this.selectedPlayer);
					} else if (name.indexOf("btnEntry_") != -1) {
						this.handleEntryButton(name);
					}
				}
			}
		}

	}

	private void handleEntryButton(CharBuffer name) {
		// Substrings are checked in order; a name matching none loads nothing.
		if (name.indexOf("EnterGame") != -1) {
			this.loadScene("/gui/mainmenu.txt");
		} else if (name.indexOf("GSetting") != -1) {
			this.loadScene("/gui/gsetting.txt");
		} else if (name.indexOf("Help") != -1) {
			this.loadScene("/gui/help_index.txt");
		} else if (name.indexOf("ExitGame") != -1) {
			this.loadScene("/gui/back.txt");
		}
	}
}
