/*
 * Keeps an in-memory AudioCacheMap for the current cache file and drives separate downloader,
 * saver, loader and updater services through intents. It listens for their local broadcasts and
 * updates item status. It then rebroadcasts each outcome under AudioCache action names. A download
 * runs through download(), which marks the item QUEUED, starts FileDownloader, enters the
 * foreground and records the uri in pendingDownloads. FileDownloaderReceiver then follows the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR events until activeDownloads drops to
 * zero, which triggers a save and leaves the foreground. Saves and loads are serialized through
 * savingFile and loadingFile, and dirtiness is tracked by comparing lastChangeTime with
 * lastSaveTime. onCreate must run before anything else, since it sets broadcastManager and
 * registers every receiver.
 */
package com.dramedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are registered with LocalBroadcastManager, which delivers on the main thread, so
 * their updates to the shared fields run in turn with the lifecycle callbacks rather than
 * concurrently with them.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Built lazily by getNotificationBuilder and reused for every download notification, so text
     * or progress set for one notification stays on the builder until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; used for progress updates that replace the foreground notification.
     */
    private NotificationManager notificationManager;

    /**
     * Number of downloads counted by download(); decremented when a pending or current-file
     * download finishes, is cancelled or fails, and clamped at zero. Reaching zero triggers
     * saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Optional listener that receives each status change after it has been broadcast; when null,
     * forwarding is skipped.
     */
    private CacheStatusListener externalListener;
    /**
     * Installed as the statusListener of whichever map is current (onCreate, setCurrentFile and
     * the merge path), so item status changes flow through here.
     */
    private CacheStatusListener statusForwarder = new CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status)
        {
            // Stamping the change time makes isChanged true until a later SAVED event moves
            // lastSaveTime past it, which is what lets saveCurrent write.
            lastChangeTime = System.currentTimeMillis();
			
			// Rebroadcast status
			Intent intent = new Intent();
			intent.setAction("com.dramedex.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, which is the form the SET_ITEM action in
			// onStartCommand turns back into a Status with valueOf.
			intent.putExtra("com.dramedex.extra.STATUS", status.name());
			intent.putExtra("com.dramedex.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);
            
            // Forward to external listener if present.
            if (externalListener != null)
            {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader broadcasts. An event counts only if its AUDIO_CACHE_FILENAME equals
     * currentFile or its uri is already an item of the current map. The one exception is
     * DOWNLOADED, which also forwards results meant for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFile on the downloader intent at queue time, so after
            // switchFile the old file's events are no longer current and rely on cache.hasItem or
            // the updater path.
            final boolean isCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));
            
            if ("com.dramedex.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // File is downloading.
                final String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
                // Events with a null or empty uri are dropped, as in every branch below.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri)))
                {
                    // Mark item as downloading.
                    final String path = intent.getStringExtra("com.dramedex.extra.TO_PATH");
                    // The set ignores duplicates, so a uri already added by download() stays a
                    // single entry.
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    
                    // Rebroadcast downloading status.
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dramedex.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.dramedex.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.dramedex.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // DOWNLOADED first updates the current map if the uri belongs to it, and then,
                // independently, forwards the result for a different cache file.
                final String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    // File download basic completion.
                    if (isCurrentFile || cache.hasItem(uri))
                    {
                        final String path = intent.getStringExtra("com.dramedex.extra.TO_PATH");
                        // Marks the item complete and DOWNLOADED in the current map; status
                        // changes on this map reach statusForwarder through its statusListener.
                        cache.setComplete(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                
                        // AUTOPLAY and AUTOPLAY_INTENT are the extras download() puts on the
                        // downloader intent; if the PendingIntent was cancelled, the exception is
                        // swallowed and autoplay is simply skipped.
                        if (intent.getBooleanExtra("com.dramedex.extra.AUTOPLAY", false))
                        {
                            // Do autoplay. Attempt to fire autoplay PendingIntent, if present.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dramedex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException)
                                {
                                }
                            }
                        }

                        // Read before the removal below, because once the uri is removed isPending
                        // would return false.
                        final boolean wasPending = (isCurrentFile || isPending(uri));
                        // The set is dropped to null when it empties; addPending and isPending
                        // both handle the null case.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Rebroadcast downloaded event.
                        broadcastDownloaded(uri, path);

                        // Only pending or current-file downloads were counted, so only they
                        // decrement. Clamping at zero keeps extra completion events from driving
                        // the count negative.
                        if (wasPending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                // stopForeground(true) also removes the download notification that
                                // startForeground posted.
                                activeDownloads = 0;

                                // No more active downloads. Save cache.
                                saveCurrent();

                                // Stop foreground notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // The file is not for the current cache, but is supposed to be cached to another file without updating the current cache!
                    if (!isCurrentFile)
                    {
                        // The download was queued under another cache file, for example one that
                        // switchFile has since replaced. All four values must be non-empty before
                        // the uri and its path are handed to AudioCacheUpdater for that file. This
                        // runs whether or not the block above also matched the uri through
                        // cache.hasItem.
                        final String path = intent.getStringExtra("com.dramedex.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and above and startService below. Its outcome comes back
                            // through AudioCacheUpdaterReceiver.
                            Intent setDownloadedIntent = new Intent("com.dramedex.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Pass through all parameters from the original intent.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            // These puts come after putExtras, so they override any same-named
                            // keys copied from the downloader intent. AUTOPLAY and AUTOPLAY_INTENT
                            // ride along in the copied extras for the updater's SAVED handler.
                            setDownloadedIntent.putExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            setDownloadedIntent.putExtra("com.dramedex.extra.KEY", uri);
                            setDownloadedIntent.putExtra("com.dramedex.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.dramedex.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri)))
                {
                    // Display download progress in system notification.
                    final long progress = intent.getLongExtra("com.dramedex.extra.PROGRESS_BYTES", 0L);
                    final long contentLength = intent.getLongExtra("com.dramedex.extra.TOTAL_BYTES", 0L);
                    final String destFile = intent.getStringExtra("com.dramedex.extra.TO_PATH");
                    String displayName = "";
                    if (destFile != null)
                    {
                        // Takes the last path segment, trying '/' and then '\'. For example,
                        // "/x/audio/a1.mp3" shows as "a1.mp3", while a name with no separator is
                        // shown whole.
                        int slash = destFile.lastIndexOf('/');
                        if (slash < 0)
                        {
                            slash = destFile.lastIndexOf('\\');
                        }
                        displayName = ((slash < 0) ? destFile : destFile.substring(slash + 1));
                    }

                    final NotificationCompat.Builder builder = getNotificationBuilder();
                    final Notification notification = builder
                            .setContentText(displayName)
                            .setProgress((int)contentLength, (int)progress, false)
                            .build();
                    // Uses the same id that download() passes to startForeground, so each update
                    // replaces the foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dramedex.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri)))
                {
                    // The status is set for any matching item, but the pending set and the counter
                    // are adjusted only for downloads this instance tracks.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Remove from foreground service notification.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // No more active downloads. Save cache.
                            saveCurrent();

                            // Stop foreground notification.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dramedex.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.hasItem(uri)))
                {
                    // A non-empty ERROR_MESSAGE is rebroadcast with the uri in FILE; otherwise
                    // broadcastError sends a generic error with an empty FILE.
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.dramedex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // Rebroadcast error event.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dramedex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message goes in ERROR_MESSAGE and the uri in FILE, as
                        // broadcastErrorMessage does.
                        errorIntent.putExtra("com.dramedex.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.dramedex.extra.FILE", uri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                    {
                        broadcastError();
                    }

                    // Same bookkeeping as CANCELLED: drop the uri from the pending set and
                    // decrement, saving and leaving the foreground when nothing remains.
                    if (isCurrentFile || isPending(uri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement active downloads. If zero, save cache and stop foreground notification.
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and ignores any whose FILENAME differs from savingFile.
     * Every outcome clears savingFile and then starts the load deferred in pendingFile, if one is
     * set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dramedex.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Cache is saved.
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Only a successful save advances lastSaveTime. After a cancel or error,
                    // isChanged stays true, so the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
					
					// Rebroadcast SAVED action.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dramedex.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dramedex.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					
                    // Clearing savingFile reopens startSaver for this name, because startSaver
                    // skips a filename equal to savingFile.
                    savingFile = "";
                    // Check for pending load. If pending, fire load intent.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        // loadFile clears pendingFile itself when it starts the load. This
                        // assignment also clears it when loadFile skipped the call because that
                        // file was already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.dramedex.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // AudioCacheSaver was cancelled.

                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                // A cancelled save leaves lastSaveTime untouched but otherwise frees the saver
                // slot the same way.
                if (filename != null && filename.equals(savingFile))
                {
					// Rebroadcast CANCELLED action.
					broadcastCancelled(filename);
					
                    savingFile = "";
                    // Check for pending load. If pending, fire load intent.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dramedex.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
				// An error processing the cache file occurred.
				
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                // A failed save is reported with the generic broadcastError, which carries an
                // empty FILE.
                if (filename != null && filename.equals(savingFile))
                {
					// Rebroadcast ERROR action.
					broadcastError();
					
                    savingFile = "";
                    // Check for pending load. If pending, fire load intent.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: normal loads of currentFile or loadingFile,
     * and MERGE_AND_DELETE loads started by mergeAndDelete. Those merge loads never touch
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dramedex.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // A merge load folds another file's map into the current cache and then
                    // deletes that file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dramedex.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // This is part of a series of merge and delete operations for files. This file was already loaded in the Intent.
                        boolean loaded = false;
                        // A merge load of the current file itself is ignored and produces no
                        // LOADED broadcast.
                        if (filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // Get the cache contents of the file.
                            AudioCacheMap oldCache = getCache(filename);
                            // Reads the map registered in cacheMaps under the loaded filename; if
                            // none is there, nothing is merged and the event is dropped.
                            if (oldCache != null)
                            {
                                // The loaded map's listeners are rewired so that its deletions and
                                // status changes report through this service once it becomes
                                // current.
                                oldCache.deleteListener = mapListener;
                                oldCache.statusListener = statusForwarder;
                                // Merge in old cache and replace current with it.
                                if (oldCache != cache && cache != null)
                                {
                                    // merge is called on the loaded map with the current map as
                                    // its argument. The loaded map then becomes the current cache
                                    // and is registered under currentFile.
                                    oldCache.merge(cache);
                                }
                                cache = oldCache;
                                putCache(currentFile, cache);
                                // Delete the loaded file.
                                File fileToDelete = getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists())
                                {
                                    final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultCallback()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                            // Ignore result.
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Mark the file as missing, so this does not need to be retried.
                                markNotFound(AudioCacheService.this, filename);
                                loaded = true;
                                // Remove the file's cached data.
                                if (filename.length() > 0 && cacheMaps != null)
                                {
                                    // Drops the registry entry for the merged file, leaving the
                                    // map registered only under currentFile.
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (loaded)
                        {
                            // Bumping the change time makes isChanged true, so the merged contents
                            // are written by the next saveCurrent.
                            lastChangeTime = System.currentTimeMillis();
                            // Rebroadcast LOADED event.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile))
                    {
                        // Use the loaded cache as current, merging in the current cache.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFile))
                        {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Rebroadcast LOADED event.
                        broadcastLoaded(filename);
                        // Cleared last so that another loadFile for this name becomes possible
                        // again.
                        loadingFile = "";
                    }
                }
            } else if ("com.dramedex.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                // Only the load this instance is waiting on is reported, through
                // broadcastCancelled with the filename.
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // Specified file was not found.
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dramedex.extra.MERGE_AND_DELETE", false);
                // A missing merge file is marked so that mergeAndDelete skips it from then on; a
                // missing normal load is reported as a generic error.
                if (mergeAndDelete)
                {
                    // Mark file as not found so it is not reloaded.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.dramedex.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dramedex.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported and not marked, so a later
                // mergeAndDelete of the same file tries again.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a non-current cache file. Only
     * uris still pending in this instance adjust pendingDownloads and activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dramedex.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Successfully set downloaded path in non-current cache.
                final String uri = intent.getStringExtra("com.dramedex.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    // PATH holds the downloaded file's path, which is rebroadcast together with
                    // the uri in the DOWNLOADED event.
                    final String path = intent.getStringExtra("com.dramedex.extra.PATH");

                    // The autoplay extras arrive here because the updater intent carried a copy of
                    // the downloader's extras.
                    if (intent.getBooleanExtra("com.dramedex.extra.AUTOPLAY", false))
                    {
                        // Do autoplay. Attempt to fire autoplay PendingIntent, if present.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dramedex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException)
                            {
                            }
                        }
                    }

                    // isPending is true only when pendingDownloads is non-null, which the remove
                    // below relies on.
                    final boolean wasPending = isPending(uri);
                    if (wasPending)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Rebroadcast downloaded event.
                    broadcastDownloaded(uri, path);

                    // A uri that is not pending is still rebroadcast as downloaded, but it leaves
                    // the counter alone.
                    if (wasPending)
                    {
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // No more active downloads. Save cache.
                            saveCurrent();

                            // Stop foreground notification.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dramedex.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.dramedex.extra.KEY");
                // A cancel for a uri that is not pending is ignored entirely, with no rebroadcast.
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }

                    // Remove from foreground service notification.
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // No more active downloads. Save cache.
                        saveCurrent();

                        // Stop foreground notification.
                        stopForeground(true);
                    }
                }
            } else if ("com.dramedex.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.dramedex.extra.KEY");
                // As with CANCELLED, an updater error only releases the pending entry and the
                // counter; no error is rebroadcast.
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty())
                    {
                        pendingDownloads = null;
                    }

                    // Decrement active downloads. If zero, save cache and stop foreground notification.
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Uris with a download in flight for this instance; null whenever it is empty. It is filled by
     * download() and DOWNLOADING events and emptied by the terminal events.
     */
    private Set<String> pendingDownloads;

    /**
     * Name the saver is currently writing, or "" when none. It stays null until onCreate registers
     * the saver receiver, and startSaver's equals check treats null as no save running.
     */
    private String savingFile;
    /**
     * Name of the normal load in progress, or ""; merge loads never set it.
     */
    private String loadingFile;

    /**
     * lastSaveTime moves only on SAVED, and lastChangeTime on status changes and loads; isChanged
     * compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * "" means no cache file has been chosen. download() stamps this value on each downloader
     * intent.
     */
    private String currentFile = "";
    /**
     * A load deferred until the running save reports back. The saver receiver consumes it, and
     * loadFile or the loader receiver clear it.
     */
    private String pendingFile = "";
    /**
     * Given to every map made current. It turns the map's file-delete results into a DELETED
     * broadcast, or into an error whose message is formatted with the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener()
    {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean success)
        {
            if (success)
            {
                broadcastDeleted(uri, path);
            } else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Current map for currentFile. It is replaced by setCurrentFile and by merge loads, and set to
     * null in onDestroy, after which the public accessors return defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);
    /**
     * Null until onCreate, so every broadcast helper needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static registry of maps by filename, shared with other components through putCache and
     * getCache; it outlives any single service instance within the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty filenames are ignored; a null cache removes the entry. The ConcurrentHashMap
     * is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                } else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, an unregistered name, or before any putCache.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }
    /**
     * Saves the current map only if something changed since the last successful save. If
     * currentFile is "", startSaver does nothing.
     */
    private void saveCurrent()
    {
        if (isChanged())
        {
            startSaver(currentFile, cache);
        }
    }
    /**
     * Static so it can take any context; apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * The saver intent carries only the filename, and the map is put in cacheMaps under that name
     * first. A request for the file already being saved is dropped until its result arrives.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.dramedex.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * If no map is registered for filename, a fresh empty map becomes current and a load is
     * started, and the LOADED event later calls back in with merge true. Otherwise the registered
     * map is rewired and adopted, after optionally merging the previous current map into it. In
     * both cases currentFile is updated last.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        final AudioCacheMap mapForFile = getCache(filename);
        if (mapForFile == null)
        {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusForwarder;
            putCache(filename, cache);
            // Load file.
            loadFile(filename);
        } else
        {
            mapForFile.deleteListener = mapListener;
            mapForFile.statusListener = statusForwarder;
            if (merge)
            {
                if (cache != null && mapForFile != cache)
                {
                    // Merge in current cache with new cache and use new cache as current.
                    mapForFile.merge(cache);
                }
            }
            cache = mapForFile;
        }
        currentFile = filename;
    }

    /**
     * Both times start at 0, so a new instance reads unchanged. For example, a change at 1000
     * after a save at 900 reads changed, while a save at 1200 clears it.
     */
    private boolean isChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Posts on the "audio_cache" channel created in onCreate. It is ongoing and alerts only once,
     * so frequent progress updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Use download icons for notification (download list).
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Always passes the current map, whatever the name. SAVE_CACHE with another FILENAME therefore
     * writes the current contents under that name.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }
	
	/**
	 * Creates the set on first use, since it is nulled whenever it empties.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}
	
    /**
     * Callers pass the item's uri as file, so FILE identifies which item failed.
     */
    void broadcastErrorMessage(final String file, final String errorMessage)
	{
        // Rebroadcast error event.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dramedex.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dramedex.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.dramedex.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
	}
	
    /**
     * The empty FILE tells listeners that no specific item is attached to the error.
     */
    void broadcastError()
    {
        // Rebroadcast error.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.dramedex.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dramedex.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
	
    /**
     * Carries the uri and deleted path in the same FROM_URI and TO_PATH extras used by the
     * download events.
     */
    void broadcastDeleted(final String uri, final String path)
	{
        // Rebroadcast deleted event.
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dramedex.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
		deletedIntent.putExtra("com.dramedex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
	}
	
	/**
	 * Used for cancelled loads and saves; FILENAME names the cache file.
	 */
	void broadcastCancelled(String filename)
	{
		// Rebroadcast cancelled event.
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.dramedex.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.dramedex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
	
    /**
     * Sent after a normal load or a merge load has been applied to the current map.
     */
    void broadcastLoaded(String filename)
	{
		// Rebroadcast LOADED event.
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.dramedex.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.dramedex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	
    /**
     * Shared by the downloader and updater paths, so listeners get one event shape whichever cache
     * file recorded the download.
     */
    void broadcastDownloaded(String uri, String path)
	{
		// Rebroadcast downloaded event.
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.dramedex.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
		downloadedIntent.putExtra("com.dramedex.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(downloadedIntent);
	}
	
	/**
	 * Skips null, empty, or the file already loading. It starts AudioCacheLoader with a plain
	 * startService and records loadingFile before any result can arrive.
	 */
	void loadFile(final String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dramedex.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
            if (filename.equals(pendingFile))
            {
                pendingFile = "";
            }
		}
	}

    // <editor-fold desc="SYSTEM OVERRIDES">

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding clients receive a ServiceBinder constructed with this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // broadcastManager is set first because every registration below and every broadcast
        // depend on it.
        super.onCreate();

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Hand the helpers what they need from the context.
        ConnectivityUtil.init(getApplicationContext());
        // AudioCacheMap.directory is static, so every map uses the "audio" folder under the app
        // cache dir once this line has run.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        // Get the notification manager.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and above needs the channel to exist before notifications are posted on
        // "audio_cache". It is low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creates foreground notification channel for displaying active downloads if necessary (Android O and above).

            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. This only replaces a null or the
        // AudioCacheMap.EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(mapListener);
        }
        // The field initializer sets only the delete listener, so status forwarding is attached
        // here.
        cache.statusListener = statusForwarder;


        // Listen for downloader events.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.dramedex.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dramedex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dramedex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dramedex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dramedex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.dramedex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dramedex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dramedex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in flight, which also turns savingFile
                // from null into "".
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.dramedex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dramedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dramedex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dramedex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, loadingFile starts as "" once the loader receiver is listening.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.dramedex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dramedex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dramedex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are removed before the final save. The saver's result for that save is therefore
     * not seen by this instance, and savingFile is cleared so that startSaver is not blocked.
     */
    @Override
    public void onDestroy()
    {
        // Unregister broadcast receivers first, so no more event notifications occur.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only if isChanged. The map handed to the saver stays registered in cacheMaps after
        // cache is nulled below.
        saveCurrent();

        // Detaching the listeners stops the map from calling back into the destroyed service. A
        // null cache turns the public accessors into no-ops that return defaults.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches the AudioCache actions. START does nothing beyond starting the service, and an
     * unrecognized action is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.dramedex.AudioCache.action.START"))
        {
            // Nothing to do.
        } else if (action.equals("com.dramedex.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
            // An empty FILENAME falls back to currentFile when one is set.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only if isChanged. The default false saves
            // unconditionally, although startSaver still skips a name already being saved.
            boolean ifChanged = intent.getBooleanExtra("com.dramedex.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isChanged())
            {
                saveCache(filename);
            }
        } else if (action.equals("com.dramedex.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dramedex.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // With no FILENAME and no current file, loadFile receives null or "" and does nothing.
            loadFile(filename);
        } else if (action.equals("com.dramedex.AudioCache.action.SET_ITEM"))
        {
            String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
            if (intent.hasExtra("com.dramedex.extra.STATUS"))
            {
                // STATUS must be a Status enum name, as statusForwarder broadcasts it; an unknown
                // name makes valueOf throw IllegalArgumentException.
                setStatus(uri, CacheItem.Status.valueOf(intent.getStringExtra("com.dramedex.extra.STATUS")));
            }
            if (intent.hasExtra("com.dramedex.extra.PROGRESS"))
            {
                // Each field is applied only when its extra is present, so one intent can update
                // any subset of them.
                setProgress(uri, intent.getIntExtra("com.dramedex.extra.PROGRESS", 0));
            }
            if (intent.hasExtra("com.dramedex.extra.COMPLETE"))
            {
                setComplete(uri, intent.getBooleanExtra("com.dramedex.extra.COMPLETE", false));
            }
        } else if (action.equals("com.dramedex.AudioCache.action.DOWNLOAD"))
        {
            // Queue file download.
            String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dramedex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dramedex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dramedex.extra.AUTOPLAY_INTENT");
            // Passes the extras straight to download(); a missing AUTOPLAY_INTENT is null, which
            // download() accepts.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dramedex.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.dramedex.extra.FROM_URI");
            // Its boolean result is dropped; an item not in the cache is silently ignored.
            deleteCached(uri);
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    // </editor-fold>

    /**
     * Sets download progress for an audio file.
     *
     * @param uri      The file uri or key.
     * @param progress The download progress of the file.
     */
    @Override
    public void setProgress(String uri, int progress)
    {
        if (cache != null)
        {
            // Forwarded to the current map; this does nothing after onDestroy has nulled cache.
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Sets status for an audio file.
     *
     * @param uri    The file uri or key.
     * @param status The status of the file.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status)
    {
        if (cache != null)
        {
            // Goes through the current map, whose statusListener rebroadcasts the change.
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sets completion status for an audio file.
     *
     * @param uri      The file uri or key.
     * @param complete True if the audio file is complete, false otherwise.
     */
    @Override
    public void setComplete(String uri, boolean complete)
    {
        if (cache != null)
        {
            // Forwarded to the current map only while cache is non-null.
            cache.setComplete(uri, complete);
        }
    }

    /**
     * Downloads an audio file if necessary.
     *
     * @param uri       The file uri or key.
     * @param autoplay  True to fire the pending intent once the download completes.
     * @param intent    Pending intent to fire upon file download completion. Can be null.
     * @param overwrite True to download even if the file is already in cache.
     * @return true if the download is already pending, the file is already cached or the download was queued,
     * false if the download could not be queued.
     */
    @Override
    public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent intent)
    {
        // A uri already pending returns true before any other check; isPending(null) is false, so
        // null falls through to the checks below.
        if (isPending(uri))
        {
            // Already pending. Done.
            return true;
        }
		
        if (cache != null && uri != null && uri.length() > 0)
        {
			// With overwrite true the cache check is skipped. A cached item whose file is gone
			// also falls through to a fresh download.
			if (!overwrite && cache.isInCache(uri))
			{
				// Already in cache!
                final String path = cache.getCachePath(uri);
                // Check if the file still exists in cache.
                if (new File(path).exists())
                {
                    // It does. Mark as ready.
                    cache.setStatus(uri, CacheItem.Status.READY);

                    // Broadcast already in cache action and exit.
                    final Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.dramedex.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
                    alreadyInCacheIntent.putExtra("com.dramedex.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
					return true;
				}
			}
			// When offline, nothing is changed and false is returned; the item's status is left as
			// it was.
			if (ConnectivityUtil.isConnected())
			{
				// Mark item as queued.
				cache.setStatus(uri, CacheItem.Status.QUEUED);

                // Ensure destination directory exists.
				File dest = new File(cache.getDirectory());
				// The mkdirs result is not checked; an existing directory is left as is.
				dest.mkdirs();
                // Create destination path and file for download.
			    final String path = cache.generatePath(uri);
			    // The generated path is stored on the item first, and TO_PATH below reads it back
			    // through getCachePath.
			    cache.setPath(uri, path);

                // Fire download intent.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.dramedex.extra.TO_PATH", cache.getCachePath(uri));
                downloadIntent.putExtra("com.dramedex.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dramedex.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell later whether an event belongs to whatever file
                // is current when it arrives.
                downloadIntent.putExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.dramedex.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null)
                {
                    downloadIntent.putExtra("com.dramedex.extra.AUTOPLAY_INTENT", intent);
                }
				
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether the cache check above is skipped.
				downloadIntent.putExtra("com.dramedex.extra.OVERWRITE", false);
				
				// Ignore downloaded web pages.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// Responses of type text/html are listed as unacceptable, so a web page served in
				// place of audio is not kept as the file.
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.dramedex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
                startService(downloadIntent);

                // Run in foreground while downloading.
                final NotificationCompat.Builder builder = getNotificationBuilder();
                final Notification notification = builder
                        .setContentText("")
                        .build();
                // Counted and put in the foreground only once the download is really queued.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
				// Add to pending list.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Enqueues a file to be downloaded if there isn't already one in cache.
     *
     * @param filename The filename of the item to enqueue.
     * @return True if the file is already in cache, pending or queued, false otherwise.
     */
    public boolean enqueueDownload(String filename)
    {
        // Queues with no overwrite, no autoplay and no PendingIntent.
        return download(filename, false, false, null);
    }

    /**
     * Cancels downloading a cached file.
     *
     * @param uri The string uri or key of the file download to cancel.
     */
    public void cancelDownload(String uri)
    {
        // Only a QUEUED or DOWNLOADING item is cancelled. The status change arrives later through
        // the downloader's CANCELLED broadcast, not here.
        if (cache != null && uri != null && uri.length() > 0)
        {
            final CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                // Continue on ONLY if download is queued for download or is in progress.
                Intent cancelIntent = new Intent("com.dramedex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dramedex.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.dramedex.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dramedex.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes file in cache if present.
     * Returns false if the file was not in cache.
     * True if the file was in cache and its deletion has started or there was no file to delete.
     *
     * @param uri The string uri or key of the file to delete.
     */
    public boolean deleteCached(final String uri)
    {
        // Returns false unless the item is in the cache. A cached item with an empty path returns
        // true without changing anything.
        if (cache != null)
        {
            if (uri != null && uri.length() > 0)
            {
                if (cache.isInCache(uri))
                {
                    // File to delete.
                    final String path = cache.getCachePath(uri);
                    if (path != null && path.length() > 0)
                    {
                        // Mark as removed from cache and delete the file.
                        if (new File(path).exists())
                        {
                            // The delete runs through DeleteFileTask. Only on success is the item
                            // marked not complete and READY and DELETED broadcast; a failure sends
                            // an error with the path.
                            final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultCallback()
                            {
                                @Override
                                public void onResult(final boolean success)
                                {
                                    if (success)
                                    {
                                        // If successful, mark uri as having been removed from cache.
                                        cache.setComplete(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    } else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else
                        {
                            // No file on disk, so the item is reset at once, with no DELETED
                            // broadcast.
                            cache.setComplete(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    // Either file has been marked for deletion or no file was downloaded anyway.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if a download for a file is pending.
     *
     * @param uri The file uri or key.
     * @return True if the file is in the pending download list.
     */
    boolean isPending(final String uri)
    {
        // Null-tolerant on both the set and the uri, so it is usable whether or not any download
        // has started.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public CacheItem getItem(String uri)
    {
        if (cache != null)
        {
            return cache.getItem(uri);
        } else
        {
            // CacheItem.empty() stands in when there is no current map, for example after
            // onDestroy.
            return CacheItem.empty();
        }
    }

    public boolean hasItem(String uri)
    {
        if (cache != null)
        {
            return cache.hasItem(uri);
        } else
        {
            // The same null-cache rule holds for hasItem, isInCache and getCachePath, which return
            // false, false and "".
            return false;
        }
    }

    public boolean isInCache(String uri)
    {
        if (cache != null)
        {
            return cache.isInCache(uri);
        } else
        {
            return false;
        }

    }

    public String getCachePath(String uri)
    {
        if (cache != null)
        {
            return cache.getCachePath(uri);
        } else
        {
            return "";
        }
    }

    /**
     * Adopting the first file merges in whatever the map gathered before any file was chosen.
     * Otherwise the old map is registered and saved under the old name before the switch, with no
     * merge. For example, from "a" to "b", cacheMaps["a"] holds the old map, a save of "a" starts,
     * and "b" is adopted or loaded.
     */
    public void switchFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFile))
                {
                    // Already the current file.
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0)
                {
                    // No current file. Merge the current cache into the new one.
                    setCurrentFile(filename, true);
                    return;
                }

                // Save cache file.
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
            // Reached directly when cache is null, so the new file is adopted or loaded without
            // saving anything.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one. Files
     * flagged notfound_ and the current file are skipped, and loadingFile is not set, so a normal
     * load is neither blocked nor confused with this one.
     */
    public void mergeAndDelete(String filename)
    {
        // Load a second cache map and delete the file.
        if (filename.length() > 0)
        {
            boolean notFound = false;

            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                notFound = sharedPrefs.getBoolean("notfound_"+filename, false);
            }

            if (!notFound && !filename.equals(currentFile))
            {
                // Load file to merge into the current cache and delete it.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dramedex.extra.FILENAME", filename);
                intent.putExtra("com.dramedex.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
