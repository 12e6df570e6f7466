/*
 * Stand-in for the WebView's ServiceWorkerController, which Robolectric lacks: a shadow whose
 * getInstance gives one controller. Robolectric's WebView runs no service workers, so the client
 * that Capacitor's bridge hands it is never asked. Installed for every Robolectric run through
 * robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			// Settings come back null here, where the WebView's controller gives a settings
			// object.
			return null;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
		}
	};

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}
}
