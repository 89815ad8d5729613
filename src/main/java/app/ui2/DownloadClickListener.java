/*
 * Handles two buttons of the storage download page. Code 0 starts an identity read on the
 * connected meter, and any other code cancels a running memory download. Both look up the meter's
 * MeterBleSession by normalized address in the shared BleDeviceManager, and both read download
 * state from hub.defaultMeta.
 */
package app.ui2;

import android.view.View;

import app.ui.ViewFactory;
import de.lanlerel.messen.SessionHub;

import java.lang.ref.WeakReference;

public final class DownloadClickListener implements View.OnClickListener {
	public final int action;
	public final StorageDownloadView page;
public DownloadClickListener(final StorageDownloadView page, final int action){this.action=action;this.page=page;}
		@Override public final void onClick(final View unused){switch (this.action) { case 0 : { final StorageDownloadView storagePage=this.page; {
				final SessionHub hub=storagePage.hub;
				// A check starts only when none is in progress, a scanner exists and no download
				// is running. checking is set first so repeated taps are ignored.
				if(!storagePage.checking&&hub.bluetoothScanner!=null&&!hub.defaultMeta.running)
				{
					storagePage.checking=true;
					storagePage.pendingText="";
					storagePage.refresh();
					// The callback holds the page only weakly, so a pending read does not keep a
					// closed page alive.
					final WeakReference<StorageDownloadView> pageRef=new WeakReference<StorageDownloadView>(storagePage);
					final BleDeviceManager scanner=hub.bluetoothScanner;
					final String address=storagePage.device.pointId;
					final ResultCallback callback=new ResultCallback(pageRef,1);
					final MeterBleSession session=scanner.connections.get(BleDeviceManager.normalizeAddress(address));
					if(session==null)callback.deliver("Gerät ist nicht verbunden.",false);
					else session.readIdentity(callback);
				}
				break; }}
			default : { final SessionHub hub=this.page.hub;
				final BleDeviceManager scanner=hub.bluetoothScanner;
				if(scanner!=null&&hub.defaultMeta.running)
				{
					final String address=hub.defaultMeta.address;
					final MeterBleSession session=scanner.connections.get(BleDeviceManager.normalizeAddress(address));
					if(session!=null){
						// A download still waiting on its pending callback has that callback
						// cleared and finished as incomplete. A download whose archive session is
						// already running is finished and its connection dropped.
						if(session.pendingCallback!=null)
						{
							final ViewFactory callback=session.pendingCallback;
							session.pendingCallback=null;
							session.deferredAction=null;
							callback.finishArchive("Speicherdownload abgebrochen. Bereits empfangene Werte bleiben im Archiv.",false);
						}
						else if(session.archiveSession!=null)
						{
							session.finishArchiveSession("Speicherdownload abgebrochen. Bereits empfangene Werte bleiben im Archiv.",false);
							session.disconnectWithError("Speicherdownload abgebrochen. Bei Bedarf erneut verbinden.");
						}
					}
				}
				break; }} }
	}
