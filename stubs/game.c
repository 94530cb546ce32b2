/* Stand-in for the game's native library "game" (the cocos2d-x engine and the Lua scripts): empty, so that System.loadLibrary("game") loads. */
