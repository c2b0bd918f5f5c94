/*
 * Stand-in for the native libraries of FEIG's OBID SDK (libfeusb, libfecom, libfetcp, libfeisc,
 * libfefu, libfetcl, libobidisc4j). The build compiles this empty file into each of them, so that
 * FEIG_OBID_ISC_Reader's System.load calls find them; the Java stand-in in de/feig/FEDM/Core
 * does the work.
 */
