/*
 * Wraps a call to the location service's stopTracking in a Runnable, so the stop can be posted to
 * a handler or thread instead of running inline. Kind records which caller created it.
 */
package app.calendarsync;

import sk.brilevan.app.LocationService;

import intrinsics.Checks;

public final class LocationServiceRunnable implements Runnable {
    public final int kind;
    public final LocationService service;

    public LocationServiceRunnable(LocationService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    // Both kinds stop location tracking.
    @Override
    public final void run() {
        int i = this.kind;
        LocationService locationService = this.service;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter(locationService, "this$0");
                locationService.stopTracking();
                return;
            default:
                Checks.checkNotNullParameter(locationService, "this$0");
                locationService.stopTracking();
                return;
        }
    }
}
