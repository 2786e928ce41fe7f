/* Stand-in for the VPN engines' native libraries (openconnect, stoken, androidbridge):
   the build compiles this empty file into lib<name>.so so that System.loadLibrary finds them. */
