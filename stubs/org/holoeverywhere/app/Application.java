/* Stand-in for HoloEverywhere's Application (no registry serves HoloEverywhere): the plain Android Application. */
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
