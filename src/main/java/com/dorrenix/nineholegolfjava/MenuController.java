/*
 * Drives the menu screens by checking which scene file is current (cover, intro, mainmenu, back,
 * gsetting) and acting on it. onSceneShow sets each screen up, onUpdate animates the intro slides
 * and scrolls the back prompt, and onAction handles buttons by their names. courseIndex and
 * playerIndex are shared state: they are loaded from preferences when the main menu is shown,
 * changed by the arrow buttons, and written back in onSceneHide. The intro branch of onSceneShow
 * must run before onUpdate's intro branch, because onUpdate reads slideNames.
 */
package com.dorrenix.nineholegolfjava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.CommandHandler;
import com.dorrenix.minifc.miniawt.FocusListener;
import com.dorrenix.minifc.miniawt.DisplayScale;

import unnamed.ColorUtil;
import unnamed.DirectionalPad;
import unnamed.PropertyFile;
import com.dorrenix.minifc.miniawt.Scene;
import unnamed.ManagedResource;
import unnamed.SoundManager;
import unnamed.PooledCharBuffer;
import unnamed.Material2;
import unnamed.Updatable;
import unnamed.KeyButton;
import unnamed.ScoreStore;

public final class MenuController
    extends Scene
    implements CommandHandler, Updatable, FocusListener
    {
        /**
         * Supplies the sceneName list, the cactusValleyMissing flag and startGame.
         */
        private App app;
        /**
         * Index into app.sceneName; onAction wraps it within 0..2.
         */
        private int courseIndex;
        /**
         * Wrapped within 0..1; picks the character image character(playerIndex + 1).gif.
         */
        private int playerIndex;
        /**
         * Seconds accumulated on the intro screen; its whole part selects the slide.
         */
        private float slideTime;
        private String [] slideNames;

        public MenuController(App application)
            {
                app = application;
                current = this;
            }
            
        public final void markReady()
            {
                ready = true;
            }

        public final void onSceneShow()
            {
                // Branches are chosen by a substring match on the current file name, so a name
                // matching several patterns takes the first one checked.
                String sname = currentFile();
                
                // Show cover logo screen //
                if (sname.indexOf("cover.txt") != -1)
                    {
                        DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                        PooledCharBuffer str = gui.findChild("txtVerion").text;
                        
                        str.setText("Version 1.2");
                        // With the flag set, the text reads "Version 1.2 (Trial Version)".
                        if (app.cactusValleyMissing)
                            str.appendString(" (Trial Version)");
                        // Returning here skips layoutScene at the end of this method for the cover
                        // screen.
                        return;
                    }
                    
                // Setup the intro slide show //
                if (sname.indexOf("intro.txt") != -1)
                    {
                        DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                        gui.actionListener = this;
                        gui.updateListener = this;
                        
                        int n = app.sceneName.length;
                        
                        // One image name per scene name, e.g. scene name X gives "X.gif", which
                        // onUpdate loads from /scenes/.
                        slideNames = new String[n];
                        for (int i = 0; i < n; i++)
                            slideNames[i] = "" + app.sceneName[i] + ".gif";
                        
                        ManagedResource music = loadSound("titleMusic");
                        SoundManager speaker = Application.speaker;
                        
                        // The music is handed to the shared music player before it is played.
                        speaker.musicPlayer.setMusic(music);
                        music.play();
                    }

                // Show main menu page //
                else if (sname.indexOf("mainmenu.txt") != -1)
                    {
                        DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                        PropertyFile prefs = preferences();
                        
                        // Restores the selections that onSceneHide stored under the same keys.
                        courseIndex = prefs.getInt("courseSelected", 0);
                        playerIndex = prefs.getInt("playerSelected", 0);
                        
                        // Both previews are drawn before layoutScene runs at the end of this
                        // method.
                        showCourse(courseIndex);
                        showPlayer(playerIndex);

                        gui.findChild("btnLastCourse");
                        gui.findChild("btnNextCourse");
                        gui.findChild("btnLastPlayer");
                        gui.findChild("btnNextPlayer");
                    }
                        
                else if (sname.indexOf("back.txt") != -1)
                    {
                    }
                    
                // Reached for every matched screen except the cover, and also for names matching
                // no branch.
                layoutScene();
            }

        public final void onSceneHide()
            {
                String sname = currentFile();
                
                // Save course/player preferences when exiting main menu page //
                PropertyFile prefs = preferences();
                // Matches any name containing "mainmenu", a looser test than the "mainmenu.txt"
                // check in onSceneShow.
                if (sname.indexOf("mainmenu") != -1)
                    {
                        DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                        KeyButton scoreBox = gui.findChild("sptScoreBox");
                        ScoreStore.reset(scoreBox);

                        // Stored as strings; onSceneShow reads them back with getInt.
                        prefs.put("courseSelected", String.valueOf(courseIndex));
                        prefs.put("playerSelected", String.valueOf(playerIndex));
                        
                        PooledCharBuffer name = gui.findChild("txtPlayerName").text;
                        // The name is read from this scene's widget, so it must be saved before
                        // savePreferences.
                        prefs.setValue("txtPlayerName", "text", name.toString());
                        
                        savePreferences();
                    }
                else if (sname.indexOf("gsetting") != -1)
                    {
                        // setEnabled receives true only when getInt returns 0 for the soundEffect
                        // entry.
                        ManagedResource.setEnabled(prefs.getInt("soundEffect", "selected") == 0);
                    }
            }
            
        // Display best scores on a given course //
        private void showCourse(int courseIndex)
            {
                DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                // courseIndex must be a valid index into app.sceneName; onAction keeps it within
                // 0..2.
                String courseName = app.sceneName[courseIndex];
                
                KeyButton scoreBox = gui.findChild("sptScoreBox");
                // The score box is reset before new scores are drawn into it.
                ScoreStore.reset(scoreBox);
                
                // Show scores for top 3 players //
                String [] fields = { "name", "score", "timestamp" };
                // fields and title are given in matching order: name with Player, score with
                // Score, timestamp with Date.
                String [] title  = { "Player", "Score", "Date" };

                ScoreStore.drawScores(courseName, gui.findChild("sptScoreBox"), fields, title, ColorUtil.rgb(150, 60, 80), 0xFFFFFF, 0xFFFFFF, ColorUtil.rgb(240, 255, 170), ColorUtil.rgb(240, 220, 220), 3, "---");

                // Display course name and preview //
                KeyButton sptCoursePreview = gui.findChild("sptCoursePreview");
                // Uses the same /scenes/<name>.gif path pattern as the intro slides.
                final Material2 texture = resources.loadImage("/scenes/" + courseName + ".gif", false);
                // The image is resized to the widget's size before it becomes the widget's normal
                // image.
                texture.resize(sptCoursePreview.width, sptCoursePreview.height);
                sptCoursePreview.normalImage = texture;
                sptCoursePreview.setText(courseName);
            }
            
        // Display golfer and preview //
        private void showPlayer(int playerIndex)
            {
                DirectionalPad gui = (DirectionalPad) findControl("sceneGUI");
                
                KeyButton playerPreview = gui.findChild("sptPlayerPreview");
                // playerIndex 0 loads character1.gif and playerIndex 1 loads character2.gif.
                final Material2 texture = resources.loadImage("/characters/character" + (playerIndex + 1) + ".gif", false);
                texture.resize(playerPreview.width, playerPreview.height);
                playerPreview.normalImage = texture;
            }

        public final void onUpdate(float deltaTime)
            {
                String sname = currentFile();
                
                if (sname.indexOf("intro.txt") != -1)
                    {
                        DirectionalPad gui  = (DirectionalPad) findControl("sceneGUI");
                        // slideTime only grows here, so the slide index is wrapped by the modulo
                        // below.
                        slideTime += deltaTime;
                        
                        // Each whole unit of slideTime moves to the next slide; e.g. with 3 scene
                        // names, slideTime 4.7 gives 4 % 3 = 1, the second slide.
                        int n = (int)slideTime;
                        n %= app.sceneName.length;
                        
                        // loadImage is called on every update; slideNames must already have been
                        // built by onSceneShow.
                        gui.findChild("sptSlide").setImages(resources.loadImage("/scenes/" + slideNames[n], false), null, null);
                    }
                else if (sname.indexOf("back.txt") != -1)
                    {
                        DirectionalPad gui = (DirectionalPad) findControl("scenePrompt");
        
                        // The step is truncated and then raised to at least 1, so the prompt still
                        // moves on short frames; e.g. if scale(40) returns 40 and deltaTime is
                        // 0.016, 0.64 truncates to 0 and becomes 1.
                        int step = (int)(deltaTime * DisplayScale.scale(40));
                        step = Math.max(1, step);
                        
                        gui.y -= step;
                        // Once the prompt is entirely above the top edge (y below -height), it
                        // restarts at the scene's bottom edge.
                        if (gui.y < -gui.height)
                            gui.y = height;
                    }
            }
            
        // Handle user actions //
        public final void onAction(int id)
            {
                // Only id 0 is handled; any other id does nothing.
                switch (id)
                {
                case 0:
                {
                    KeyButton w = activeWidget();
                    // Nothing happens when no widget is active.
                    if (w == null)
                        return;
                        
                    // Fixed buttons are matched by exact name; the btnEntry_ and btnCloseHelp
                    // buttons are matched by substring.
                    PooledCharBuffer action = w.nameTable;
                    if (action.compareTo("btnExit") == 0)
                        Application.exit();
                    else if (action.compareTo("btnLastCourse") == 0)
                        {
                            courseIndex--;
                            // Wraps over 3 courses: below 0 goes to 2, and above 2 goes back to 0.
                            if (courseIndex < 0)
                                courseIndex = 2;
                            showCourse(courseIndex);
                            // repaint is requested after the preview widgets change.
                            repaint();
                        }
                    else if (action.compareTo("btnNextCourse") == 0)
                        {
                            courseIndex++;
                            if (courseIndex > 2)
                                courseIndex = 0;
                            showCourse(courseIndex);
                            repaint();
                        }
                    else if (action.compareTo("btnLastPlayer") == 0)
                        {
                            playerIndex--;
                            // Wraps over 2 players in the same way.
                            if (playerIndex < 0)
                                playerIndex = 1;
                            showPlayer(playerIndex);
                            repaint();
                        }
                    else if (action.compareTo("btnNextPlayer") == 0)
                        {
                            playerIndex++;
                            if (playerIndex > 1)
                                playerIndex = 0;
                            showPlayer(playerIndex);
                            repaint();
                        }
                    else if (action.compareTo("btnStartGame") == 0)
                        {
                            // The name is read from the widget at start time, apart from the value
                            // onSceneHide saves.
                            KeyButton txtPlayerName = getWidget("txtPlayerName");
                            app.startGame(courseIndex, playerIndex, txtPlayerName.text.toString());
                        }
                    else if (action.indexOf("btnEntry_") != -1)
                        {
                            // Sub-names are checked in order; a btnEntry_ name matching none of
                            // them does nothing.
                            if (action.indexOf("EnterGame") != -1)
                                switchScene("/gui/", "mainmenu.txt");
                            else if (action.indexOf("GSetting") != -1)
                                switchScene("/gui/", "gsetting.txt");
                            else if (action.indexOf("ExitGame") != -1)
                                switchScene("/gui/", "back.txt");
                        }
                    else if (action.indexOf("btnCloseHelp") != -1)
                        {
                            // Closing help returns to the intro screen.
                            switchScene("/gui/", "intro.txt");
                        }
                } break;
                }
            }

        // On the intro page, mark the previous widget as unselected and the new one as selected //
        public final void onFocusChange(KeyButton widget, KeyButton targetWidget)
            {
                String sname = currentFile();
                // Only the intro screen changes widget states here.
                if (sname.indexOf("intro.txt") != -1)
                    {
                        // Widgets of kind 2 keep their state; any other widget gets 0 when focus
                        // leaves it and 1 when focus arrives.
                        if (widget != null && widget.kind != 2)
                            widget.state = 0;
                        
                        if (targetWidget != null && targetWidget.kind != 2)
                            targetWidget.state = 1;
                    }
            }
    }
