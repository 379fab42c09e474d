/*
 * A Runnable that, when run, passes its stored App to App.handleCommandLine.
 */
package com.dorrenix.nineholegolfjava;

    final class AppLauncher implements Runnable
    {
        private final App app;
        AppLauncher(App _app)
            {
                app = _app;
            }
        public final void run()
            {
                App.handleCommandLine(app);
            }
    }
