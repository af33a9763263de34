/*
 * Registers every phone payload with the network layer and handles both directions of traffic.
 * Each server-bound handler moves onto the game thread with enqueueWork, checks that the sender is
 * a ServerPlayer, and passes a per-player PlayerPacketCooldowns gate keyed by action. It then
 * checks the phone in the main hand through PhoneService.validate before calling PhoneService,
 * PhotoService, PhoneThemes or the icon and screen services. Most successful actions answer with a
 * snapshot built by sendSnapshot, which first writes the phone record back into the overworld
 * PhoneSavedData. Text, group and note handlers also refresh other online players whose held phone
 * was affected. Client-bound handlers only pass payloads to VoxelPhoneClient or a client cache on
 * the client thread.
 */
package com.dalrovio.voxelphone.network;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.client.VoxelPhoneClient;
import com.dalrovio.voxelphone.client.cache.CustomAppIconCache;
import com.dalrovio.voxelphone.client.cache.PhoneItemScreenCache;
import com.dalrovio.voxelphone.client.cache.PhoneThemeCache;
import com.dalrovio.voxelphone.config.MediaConfig;
import com.dalrovio.voxelphone.customapp.CustomAppIconService;
import com.dalrovio.voxelphone.customapp.CustomPhoneApps;
import com.dalrovio.voxelphone.customapp.KubeJSPhoneApp;
import com.dalrovio.voxelphone.phone.PhoneContact;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneNumberEntry;
import com.dalrovio.voxelphone.phone.PhonePushNotification;
import com.dalrovio.voxelphone.phone.PhoneRecord;
import com.dalrovio.voxelphone.phone.PhoneSavedData;
import com.dalrovio.voxelphone.phone.PhoneScreenService;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.phone.PhotoService;
import com.dalrovio.voxelphone.phone.PushNotificationSavedData;
import com.dalrovio.voxelphone.phone.PushNotificationService;
import com.dalrovio.voxelphone.phone.QuickSettingsService;
import com.dalrovio.voxelphone.phone.api.IPhoneApp;
import com.dalrovio.voxelphone.theme.PhoneThemeSnapshot;
import com.dalrovio.voxelphone.theme.PhoneThemes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Holds only static members: the registration entry point, the packet handlers, the snapshot
 * builder, and the helpers for icons, sounds and push text.
 */
public final class PhoneNetwork {
       /**
        * The private constructor keeps the class from being instantiated.
        */
       private PhoneNetwork() {
       }

       /**
        * Called with the payload registration event. Each payload type is paired with its stream
        * codec and handler. playToServer entries are requests the client sends, and playToClient
        * entries are replies or pushes the server sends. Every payload here is registered under
        * the single registrar version "1".
        */
       public static void register(RegisterPayloadHandlersEvent event) {
              var registrar = event.registrar("1");
              registrar.playToServer(RequestPhoneSnapshotPayload.TYPE, RequestPhoneSnapshotPayload.STREAM_CODEC, PhoneNetwork::handleSnapshotRequest);
              registrar.playToServer(UpdatePhoneLayoutPayload.TYPE, UpdatePhoneLayoutPayload.STREAM_CODEC, PhoneNetwork::handleLayoutUpdate);
              registrar.playToServer(PhoneAppActionPayload.TYPE, PhoneAppActionPayload.STREAM_CODEC, PhoneNetwork::handleAppAction);
              registrar.playToServer(PhoneMediaActionPayload.TYPE, PhoneMediaActionPayload.STREAM_CODEC, PhoneNetwork::handleMediaAction);
              registrar.playToServer(PhoneNoteActionPayload.TYPE, PhoneNoteActionPayload.STREAM_CODEC, PhoneNetwork::handleNoteAction);
              registrar.playToServer(PhoneContactActionPayload.TYPE, PhoneContactActionPayload.STREAM_CODEC, PhoneNetwork::handleContactAction);
              registrar.playToServer(PhoneTextActionPayload.TYPE, PhoneTextActionPayload.STREAM_CODEC, PhoneNetwork::handleTextAction);
              registrar.playToServer(PhoneGroupActionPayload.TYPE, PhoneGroupActionPayload.STREAM_CODEC, PhoneNetwork::handleGroupAction);
              registrar.playToServer(PhotoReservationPayload.TYPE, PhotoReservationPayload.STREAM_CODEC, PhoneNetwork::handlePhotoReservation);
              registrar.playToServer(PhotoUploadPayload.TYPE, PhotoUploadPayload.STREAM_CODEC, PhoneNetwork::handlePhotoUpload);
              registrar.playToServer(PhotoActionPayload.TYPE, PhotoActionPayload.STREAM_CODEC, PhoneNetwork::handlePhotoAction);
              registrar.playToServer(PhotoDownloadPayload.TYPE, PhotoDownloadPayload.STREAM_CODEC, PhoneNetwork::handlePhotoDownload);
              registrar.playToServer(AttachmentDownloadPayload.TYPE, AttachmentDownloadPayload.STREAM_CODEC, PhoneNetwork::handleAttachmentDownload);
              registrar.playToServer(RefreshPhoneScreenPayload.TYPE, RefreshPhoneScreenPayload.STREAM_CODEC, PhoneNetwork::handleScreenRefresh);
              registrar.playToServer(RequestPhoneScreenPayload.TYPE, RequestPhoneScreenPayload.STREAM_CODEC, PhoneNetwork::handleScreenRequest);
              registrar.playToServer(ThemeArchiveRequestPayload.TYPE, ThemeArchiveRequestPayload.STREAM_CODEC, PhoneNetwork::handleThemeRequest);
              registrar.playToServer(ThemePreviewRequestPayload.TYPE, ThemePreviewRequestPayload.STREAM_CODEC, PhoneNetwork::handleThemePreviewRequest);
              registrar.playToServer(CustomAppIconRequestPayload.TYPE, CustomAppIconRequestPayload.STREAM_CODEC, PhoneNetwork::handleCustomAppIconRequest);
              registrar.playToClient(PhoneSnapshotPayload.TYPE, PhoneSnapshotPayload.STREAM_CODEC, PhoneNetwork::handleSnapshot);
              registrar.playToClient(PhotoReservationResultPayload.TYPE, PhotoReservationResultPayload.STREAM_CODEC, PhoneNetwork::handlePhotoReservationResult);
              registrar.playToClient(PhotoUploadResultPayload.TYPE, PhotoUploadResultPayload.STREAM_CODEC, PhoneNetwork::handlePhotoUploadResult);
              registrar.playToClient(PhotoDataPayload.TYPE, PhotoDataPayload.STREAM_CODEC, PhoneNetwork::handlePhotoData);
              registrar.playToClient(AttachmentDataPayload.TYPE, AttachmentDataPayload.STREAM_CODEC, PhoneNetwork::handleAttachmentData);
              registrar.playToClient(PhoneScreenImagePayload.TYPE, PhoneScreenImagePayload.STREAM_CODEC, PhoneNetwork::handleScreenImage);
              // Theme archive chunks, theme previews and custom app icons skip a named handler and
              // go straight into their client caches on the client thread.
              registrar.playToClient(ThemeArchiveDataPayload.TYPE, ThemeArchiveDataPayload.STREAM_CODEC,
                      (payload, context) -> context.enqueueWork(() -> PhoneThemeCache.receive(payload)));
              registrar.playToClient(ThemePreviewDataPayload.TYPE, ThemePreviewDataPayload.STREAM_CODEC,
                      (payload, context) -> context.enqueueWork(() -> PhoneThemeCache.receivePreview(payload)));
              registrar.playToClient(CustomAppIconDataPayload.TYPE, CustomAppIconDataPayload.STREAM_CODEC,
                      (payload, context) -> context.enqueueWork(() -> CustomAppIconCache.receive(payload)));

              // Push notifications use two client-bound payloads, a single new notification and a
              // full pending snapshot, plus one server-bound payload that clears a notification.
              registrar.playToClient(PushNotificationPayload.TYPE, PushNotificationPayload.STREAM_CODEC, PhoneNetwork::handlePushNotification);
              registrar.playToServer(ClearPushNotificationPayload.TYPE, ClearPushNotificationPayload.STREAM_CODEC, PhoneNetwork::handlePushNotificationClear);
              registrar.playToClient(PushNotificationSnapshotPayload.TYPE, PushNotificationSnapshotPayload.STREAM_CODEC, PhoneNetwork::handlePushNotificationSnapshot);
       }

       /**
        * Sends a snapshot without history for whatever phone the player holds in the main hand.
        * The payload's fields are not read. The 500 passed under key "snapshot" is the gate
        * interval for this request type.
        */
       private static void handleSnapshotRequest(RequestPhoneSnapshotPayload payload, IPayloadContext context) {
              // Network handlers are invoked off the game thread, so all work is enqueued to run
              // where player, item and saved data state can be read and changed.
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "snapshot", 500)) {
                            PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendInitialSnapshot(player, record));
                     }
              });
       }

       /**
        * The && chain runs in order. A throttled request never reaches saveAppOrder, and a
        * snapshot is sent only when saveAppOrder reports true.
        */
       private static void handleLayoutUpdate(UpdatePhoneLayoutPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "layout", 250) && PhoneService.saveAppOrder(player, payload.phoneId(), payload.appOrder())) {
                            PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                     }
              });
       }

       private static void handleAppAction(PhoneAppActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // "invoke" is gated under its own key "app-invoke" with interval 1000, while
                     // every other action shares key "app" with interval 250. Because the keys
                     // differ, custom app invocations are throttled separately from layout-style
                     // app actions.
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, payload.action().equals("invoke") ? "app-invoke" : "app", payload.action().equals("invoke") ? 1000 : 250)) {
                            if (payload.action().equals("invoke")) {
                                   // invokeCustomApp returns whether the invocation went through.
                                   // Only then is the held phone re-validated and a fresh snapshot
                                   // sent.
                                   if (PhoneService.invokeCustomApp(player, payload.phoneId(), payload.appId())) {
                                          PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                                   }
                            } else if (payload.action().equals("qs_tile")) {
                                   // The tile state is flipped server-side; the client only names the tile.
                                   if (!PlayerPacketCooldowns.allow(player, "qs_tile-" + payload.appId(), 250)) return;
                                   // A tile id that QuickSettingsService does not know ends the
                                   // request before the phone is looked up.
                                   if (!QuickSettingsService.exists(payload.appId())) return;
                                   // The tile acts only on the phone held in the main hand, and
                                   // only when its id string equals the payload's phoneId.
                                   PhoneService.validate(player.getMainHandItem(), player)
                                           .filter(record -> record.id().toString().equals(payload.phoneId()))
                                           .ifPresent(record -> {
                                                  // Built-in tiles toggle through the phone record's silent action.
                                                  if (QuickSettingsService.isBuiltIn(payload.appId())) {
                                                         // Built-in tiles go through the generic app action
                                                         // path with the fixed action "toggle_silent",
                                                         // passing the tile id as the app id. The snapshot is
                                                         // built from the updated record that applyAppAction
                                                         // returns.
                                                         PhoneService.applyAppAction(player, payload.phoneId(), "toggle_silent", payload.appId())
                                                                 .ifPresent(updated -> sendSnapshot(player, updated));
                                                  } else {
                                                         // Registered tiles run their own action, then the snapshot re-syncs their state.
                                                         QuickSettingsService.fireAction(payload.appId(), record.id());
                                                         // This snapshot uses the record as validated before
                                                         // the action. The tile's current on/off state
                                                         // reaches the client through
                                                         // QuickSettingsService.snapshotEntries inside
                                                         // sendSnapshot.
                                                         sendSnapshot(player, record);
                                                  }
                                           });
                            } else if (payload.action().equals("sync")) {
                                   // "sync" changes nothing. It resends the snapshot only when the
                                   // held phone matches the payload id and has the named app
                                   // installed.
                                   PhoneService.validate(player.getMainHandItem(), player)
                                           .filter(record -> record.id().toString().equals(payload.phoneId())
                                                   && record.installedApps().contains(payload.appId()))
                                           .ifPresent(record -> sendSnapshot(player, record));
                            } else {
                                   // Any other action string goes to applyAppAction unchanged, and
                                   // that method decides whether it is valid. An empty result
                                   // sends nothing back.
                                   PhoneService.applyAppAction(player, payload.phoneId(), payload.action(), payload.appId())
                                           .ifPresent(record -> sendSnapshot(player, record));
                            }
                     }
              });
       }

       private static void handleMediaAction(PhoneMediaActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "media", 250)) {
                            // The media action, its value and the phone id are passed through as
                            // received. A snapshot follows only when applyMediaAction returns an
                            // updated record.
                            PhoneService.applyMediaAction(player, payload.phoneId(), payload.action(), payload.value())
                                   .ifPresent(record -> sendSnapshot(player, record));
                     }
              });
       }

       private static void handleNoteAction(PhoneNoteActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "note", 250)) {
                            // Every note field from the payload is handed to applyNoteAction. The
                            // follow-up refreshes run only when it returns a record.
                            PhoneService.applyNoteAction(player, payload.phoneId(), payload.action(), payload.noteId(), payload.title(), payload.text(), payload.todo(), payload.line())
                                    .ifPresent(record -> {
                                           // The acting player gets their snapshot before any
                                           // linked phones are refreshed.
                                           sendSnapshot(player, record);
                                           // Refresh online holders of linked phones the note action also changed.
                                           for (UUID phoneId : PhoneService.consumeLastLinkedAffected()) {
                                                  // consumeLastLinkedAffected is read right after
                                                  // applyNoteAction, so the ids belong to this action.
                                                  // getPlayer yields null for an offline owner, and
                                                  // map turns that into an empty Optional, so offline
                                                  // owners are skipped. An online owner is refreshed
                                                  // only if they hold that exact phone.
                                                  PhoneService.ownerOfPhone(player, phoneId)
                                                          .map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId))
                                                          .ifPresent(owner -> PhoneService.validate(owner.getMainHandItem(), owner)
                                                                  .filter(r -> r.id().equals(phoneId))
                                                                  .ifPresent(r -> sendSnapshot(owner, r)));
                                           }
                                    });
                     }
              });
       }

       /**
        * Client-bound handlers from here down pass their payload to the client side on the client
        * thread and do no checking of their own.
        */
       private static void handleSnapshot(PhoneSnapshotPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> VoxelPhoneClient.receiveSnapshot(payload));
       }

       private static void handlePhotoReservationResult(PhotoReservationResultPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> VoxelPhoneClient.receiveReservation(payload));
       }

       private static void handlePhotoUploadResult(PhotoUploadResultPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> VoxelPhoneClient.receiveUploadResult(payload));
       }

       private static void handlePhotoData(PhotoDataPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> VoxelPhoneClient.receivePhoto(payload));
       }

       private static void handleAttachmentData(AttachmentDataPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> VoxelPhoneClient.receiveAttachment(payload));
       }

       /**
        * Rendered phone screen images go to the item screen cache rather than to VoxelPhoneClient.
        */
       private static void handleScreenImage(PhoneScreenImagePayload payload, IPayloadContext context) {
              context.enqueueWork(() -> PhoneItemScreenCache.receive(payload));
       }

       private static void handleScreenRefresh(RefreshPhoneScreenPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // An explicit refresh is gated at interval 1000. Whatever image
                     // PhoneScreenService.refresh produces is sent back with its hash under the
                     // payload's phone id string.
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "screen-refresh", 1000)) {
                            PhoneScreenService.refresh(player, payload.phoneId())
                                    .ifPresent(screen -> PacketDistributor.sendToPlayer(player, new PhoneScreenImagePayload(payload.phoneId(), screen.hash(), screen.png())));
                     }
              });
       }

       /**
        * The client names the phone and the screen hash it already holds; the server decides
        * whether to send the screen image again.
        */
       private static void handleScreenRequest(RequestPhoneScreenPayload payload, IPayloadContext context) {
              // A malformed phoneId makes UUID.fromString throw IllegalArgumentException. The
              // catch below drops such a request with no reply.
              context.enqueueWork(() -> {
                     if (!(context.player() instanceof ServerPlayer player)
                             || !PlayerPacketCooldowns.allow(player, "screen-request", 1000)) return;
                     try {
                            UUID id = UUID.fromString(payload.phoneId());
                            // The filter runs the hash check first, so allowSync is consulted only
                            // when the client's knownHash differs from the current screen. When
                            // the client already holds the current hash, nothing is sent.
                            PhoneScreenService.loadOrRender(player.serverLevel().getServer(), id)
                                    .filter(screen -> !screen.hash().equals(payload.knownHash())
                                            && PhoneScreenService.allowSync(player, id))
                                    .ifPresent(screen -> PacketDistributor.sendToPlayer(player,
                                            new PhoneScreenImagePayload(payload.phoneId(), screen.hash(), screen.png())));
                     } catch (IllegalArgumentException ignored) {
                     }
              });
       }

       private static void handleThemeRequest(ThemeArchiveRequestPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // The gate key "theme-download" is shared across all themes, so one archive
                     // download per interval of 1000 is allowed regardless of theme.
                     if (!(context.player() instanceof ServerPlayer player)
                             || !PlayerPacketCooldowns.allow(player, "theme-download", 1000)) return;
                     // The named theme must be exactly the theme assigned to the phone currently held;
                     // the archive is then sent in chunks.
                     PhoneService.validate(player.getMainHandItem(), player)
                             .filter(phone -> phone.id().toString().equals(payload.phoneId())
                                     && phone.activeThemeId().equals(payload.themeId())
                                     && phone.activeThemeHash().equals(payload.hash()))
                             .ifPresent(phone -> {
                                    try {
                                           // The whole archive is read into memory before
                                           // chunking. Any failure here or below is caught and
                                           // logged.
                                           byte[] zip = PhoneThemes.archiveBytes(player.server, payload.themeId());
                                           // The payload hash already equals the phone's recorded
                                           // theme hash. Hashing the bytes actually read also
                                           // requires the archive on the server to still match,
                                           // and otherwise nothing is sent.
                                           if (!CustomAppIconService.sha256(zip).equals(payload.hash())) return;
                                           // This is ceiling division. With a chunk size of 1,000,
                                           // a 2,500-byte archive gives (2500 + 999) / 1000 = 3
                                           // chunks. An empty archive gives 0 chunks and nothing
                                           // is sent.
                                           int count = (zip.length + ThemeArchiveDataPayload.CHUNK - 1)
                                                   / ThemeArchiveDataPayload.CHUNK;
                                           // An archive needing more than MAX_CHUNKS is refused as
                                           // a whole, so the client never receives a partial set.
                                           if (count > ThemeArchiveDataPayload.MAX_CHUNKS) return;
                                           for (int i = 0; i < count; i++) {
                                                  // Chunk i covers bytes from i * CHUNK up to the
                                                  // smaller of the next boundary and the array end.
                                                  // With the numbers above that is [0,1000),
                                                  // [1000,2000) and [2000,2500). Each chunk carries
                                                  // its index and the total count so the client can
                                                  // reassemble the archive.
                                                  int start = i * ThemeArchiveDataPayload.CHUNK;
                                                  PacketDistributor.sendToPlayer(player, new ThemeArchiveDataPayload(
                                                          payload.phoneId(), payload.themeId(), payload.hash(), i, count,
                                                          Arrays.copyOfRange(zip, start,
                                                                  Math.min(zip.length, start + ThemeArchiveDataPayload.CHUNK))));
                                           }
                                    } catch (Exception exception) {
                                           // Only the exception's toString is logged, and the
                                           // client gets no reply.
                                           VoxelPhone.LOGGER.warn("VoxelPhone theme archive read failed for {}: {}", payload.themeId(), exception.toString());
                                    }
                             });
              });
       }

       /**
        * Serves a single preview PNG out of a theme archive to the holder of the named phone,
        * provided the requested hash matches the theme's current hash.
        */
       private static void handleThemePreviewRequest(ThemePreviewRequestPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // The gate is keyed per theme id. The path must be a single file name under
                     // apps/ ending in .png. "apps/clock.png" passes, but "apps/sub/x.png" and
                     // anything containing ".." with a slash fail, because '/' is outside the
                     // character class.
                     if (!(context.player() instanceof ServerPlayer player)
                             || !PlayerPacketCooldowns.allow(player, "theme-preview:" + payload.themeId(), 250)
                             || !payload.path().matches("apps/[A-Za-z0-9_.-]+\\.png")) return;
                     PhoneService.validate(player.getMainHandItem(), player)
                             .filter(phone -> phone.id().toString().equals(payload.phoneId()))
                             .ifPresent(phone -> {
                                    // The hash must equal the theme's current hash. If
                                    // PhoneThemes.hash returns null, equals(null) is false and the
                                    // request ends.
                                    if (!payload.hash().equals(PhoneThemes.hash(payload.themeId()))) return;
                                    // The archive bytes are wrapped in memory and read as a zip
                                    // stream. Both streams close when the try block ends.
                                    try (java.io.InputStream zipIn = new java.io.ByteArrayInputStream(
                                            PhoneThemes.archiveBytes(player.server, payload.themeId()));
                                         java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(zipIn)) {
                                           byte[] png = null;
                                           java.util.zip.ZipEntry entry;
                                           // Entries are scanned in archive order. The first entry
                                           // whose name exactly equals the requested path is used.
                                           while ((entry = zip.getNextEntry()) != null) {
                                                  if (entry.getName().equals(payload.path())) {
                                                         // Asking for one byte more than the limit detects an
                                                         // oversized entry without reading all of it. A
                                                         // result longer than MAX_BYTES means the entry is
                                                         // too large.
                                                         png = zip.readNBytes(ThemePreviewDataPayload.MAX_BYTES + 1);
                                                         break;
                                                  }
                                           }
                                           // png stays null when no entry matched. Both the
                                           // missing and the oversized case only log, and send
                                           // nothing.
                                           if (png == null || png.length > ThemePreviewDataPayload.MAX_BYTES) {
                                                  VoxelPhone.LOGGER.warn("VoxelPhone theme preview '{}' not found or oversized in archive for theme {}", payload.path(), payload.themeId());
                                                  return;
                                           }
                                           // The preview goes out keyed by theme id and hash. The
                                           // requested path is not echoed back.
                                           PacketDistributor.sendToPlayer(player, new ThemePreviewDataPayload(payload.themeId(), payload.hash(), png));
                                    } catch (Exception exception) {
                                           VoxelPhone.LOGGER.warn("VoxelPhone theme preview archive read failed for {}: {}", payload.themeId(), exception.toString());
                                    }
                             });
              });
       }

       private static void handleCustomAppIconRequest(CustomAppIconRequestPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // The gate is keyed per app id. The chain below sends an icon only to the
                     // holder of the named phone, for an app that is registered and visible to
                     // this player, has a "local:" icon URL, and matches both the requested
                     // version and CustomAppIconService.hash.
                     if (!(context.player() instanceof ServerPlayer player) || !PlayerPacketCooldowns.allow(player, "custom-app-icon:" + payload.appId(), 250)) return;
                     // Both the recipient's physical phone and the current KubeJS app state are
                     // authoritative before the shared cache or local image bytes can cross.
                     PhoneService.validate(player.getMainHandItem(), player).filter(phone -> phone.id().toString().equals(payload.phoneId())).ifPresent(phone ->
                             CustomPhoneApps.get(payload.appId()).filter(app -> VoxelPhone.phoneApps().app(app.id()).filter(candidate -> VoxelPhone.phoneApps().visibleTo(player, candidate)).isPresent()
                                     && app.iconUrl().startsWith("local:") && app.version().equals(payload.version())
                                     && payload.hash().equals(CustomAppIconService.hash(app)))
                                     .ifPresent(app -> {
                                            try {
                                                   // The icon bytes are read from server storage only
                                                   // after all the checks above have passed.
                                                   byte[] png = CustomAppIconService.localIcon(player.server, app);
                                                   // The bytes are hashed again, so the file on disk
                                                   // must still match the requested hash. An
                                                   // IOException while reading is dropped with no
                                                   // reply.
                                                   if (CustomAppIconService.sha256(png).equals(payload.hash())) PacketDistributor.sendToPlayer(player, new CustomAppIconDataPayload(app.id(), app.version(), payload.hash(), png));
                                            } catch (IOException ignored) {
                                            }
                                     }));
              });
       }

       private static void handleContactAction(PhoneContactActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "contact", 250)) {
                            // The contact action, target, display name and photo id are passed
                            // through unchanged. A snapshot follows only when applyContactAction
                            // returns an updated record.
                            PhoneService.applyContactAction(player, payload.phoneId(), payload.action(), payload.target(), payload.displayName(), payload.photoId())
                                   .ifPresent(record -> sendSnapshot(player, record));
                     }
              });
       }

       private static void handleTextAction(PhoneTextActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // "send" and "send_group" share key "text-send" at interval 500, and every
                     // other action uses "text-read" at 250. An action string other than the four
                     // handled below passes the gate but does nothing.
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, payload.action().equals("send") || payload.action().equals("send_group") ? "text-send" : "text-read", payload.action().equals("send") || payload.action().equals("send_group") ? 500 : 250)) {
                            if (payload.action().equals("read")) {
                                   // Marks the thread with recipientPhoneId as read on the named
                                   // phone, then snapshots the returned record.
                                   PhoneService.markThreadRead(player, payload.phoneId(), payload.recipientPhoneId()).ifPresent(record -> sendSnapshot(player, record));
                            } else if (payload.action().equals("save_note")) {
                                   // Turns the given message text into a note on the named phone.
                                   PhoneService.saveNoteFromMessage(player, payload.phoneId(), payload.recipientPhoneId(), payload.text()).ifPresent(record -> sendSnapshot(player, record));
                            } else if (payload.action().equals("send") || payload.action().equals("send_group")) {
                                   // The catch below covers a malformed group id in
                                   // UUID.fromString, which abandons the whole group send. It also
                                   // covers any IllegalArgumentException raised inside the send
                                   // calls.
                                   try {
                                          // sendGroupText may return several messages. Each
                                          // message's visibleToPhoneIds decides who is refreshed
                                          // and alerted.
                                          if (payload.action().equals("send_group")) {
                                                 // recipientPhoneId carries the group id for group sends.
                                                 for (PhoneMessage message : PhoneService.sendGroupText(player, UUID.fromString(payload.recipientPhoneId()), payload.text(), payload.photoId(), payload.noteId())) {
                                                        // Refresh every phone that sees the message; alert all but the sender.
                                                        for (UUID recipientId : message.visibleToPhoneIds()) {
                                                               // A recipient is refreshed only when the owner is
                                                               // online and holding that exact phone in the main
                                                               // hand.
                                                               PhoneService.ownerOfPhone(player, recipientId).map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId))
                                                                       .ifPresent(recipient -> PhoneService.validate(recipient.getMainHandItem(), recipient).filter(record -> record.id().equals(recipientId)).ifPresent(record -> sendSnapshot(recipient, record)));
                                                               // The sender's own phone is in visibleToPhoneIds, so
                                                               // it is excluded here to avoid alerting the sender
                                                               // about their own text.
                                                               if (!recipientId.equals(message.senderPhoneId())) {
                                                                      // The alert path reads the phone with
                                                                      // PhoneService.phone rather than validate. An online
                                                                      // owner is therefore alerted even when not holding
                                                                      // the phone, unlike the snapshot refresh above.
                                                                      PhoneService.ownerOfPhone(player, recipientId).map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId)).ifPresent(recipient -> PhoneService.phone(player, recipientId).ifPresent(phone -> {
                                                                             // The sound or vibration is played first. The push
                                                                             // notification is then queued for the phone.
                                                                             notifyIncoming(recipient, phone);
                                                                             // The click action data is the group id, so opening
                                                                             // the notification leads to the group chat.
                                                                             PushNotificationService.push(player.serverLevel().getServer(), recipientId, phone,
                                                                                     "voxelphone_texts", pushIconFor(message.attachmentId(), message.noteUuid()),
                                                                                     pushSummary(player, message), "OpenChat", message.groupId().toString());
                                                                      }));
                                                               }
                                                        }
                                                 }
                                                 // Ends the handler so a group send never falls
                                                 // through to the one-to-one path below.
                                                 return;
                                          }
                                          // sendText takes the recipient id as a string. Nothing
                                          // below runs unless it returns a message.
                                          PhoneService.sendText(player, payload.recipientPhoneId(), payload.text(), payload.photoId(), payload.noteId()).ifPresent(message -> {
                                                 // The sender's snapshot comes from the phone in
                                                 // their main hand. If they have switched items, no
                                                 // sender snapshot is sent.
                                                 PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                                                 // If the recipient happens to be loaded, refresh their open screen too.
                                                 PhoneService.ownerOfPhone(player, message.recipientPhoneId()).map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId)).ifPresent(recipient ->
                                                         PhoneService.validate(recipient.getMainHandItem(), recipient).filter(record -> record.id().equals(message.recipientPhoneId())).ifPresent(record -> sendSnapshot(recipient, record)));
                                                 // Alert the recipient and queue a push notification.
                                                 PhoneService.ownerOfPhone(player, message.recipientPhoneId()).map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId)).ifPresent(recipient -> PhoneService.phone(player, message.recipientPhoneId()).ifPresent(phone -> {
                                                         // As with group sends, the alert needs only an
                                                         // online owner, not a held phone.
                                                         notifyIncoming(recipient, phone);
                                                         // The click action data is the sender's phone id, so
                                                         // the notification opens the one-to-one chat with
                                                         // the sender.
                                                         PushNotificationService.push(player.serverLevel().getServer(), message.recipientPhoneId(), phone,
                                                                 "voxelphone_texts", pushIconFor(message.attachmentId(), message.noteUuid()),
                                                                 pushSummary(player, message), "OpenChat", message.senderPhoneId().toString());
                                                  }));
                                          });
                                   } catch (IllegalArgumentException ignored) {
                                   }
                            }
                     }
              });
       }

       private static void handleGroupAction(PhoneGroupActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "group", 250)) {
                            // applyGroupAction returns the resulting group. Its member ids seed
                            // the set of phones to refresh.
                            PhoneService.applyGroupAction(player, payload.phoneId(), payload.action(), payload.groupId(), payload.targetPhoneId(), payload.name())
                                   .ifPresent(group -> {
                                          // The action's target and the acting phone refresh too, even when they
                                          // are not (or no longer) members of the group.
                                          Set<UUID> affected = new HashSet<>(group.memberPhoneIds());
                                          // An empty or malformed target id, for example on an
                                          // action with no target, is simply left out. The HashSet
                                          // means a phone listed as both member and target is
                                          // refreshed only once.
                                          try { affected.add(UUID.fromString(payload.targetPhoneId())); } catch (IllegalArgumentException ignored) { }
                                          // The acting phone is added as well, so a player who
                                          // just left a group still receives a snapshot without
                                          // it.
                                          try { affected.add(UUID.fromString(payload.phoneId())); } catch (IllegalArgumentException ignored) { }
                                          // Each affected phone is refreshed only if its owner is
                                          // online and holding it.
                                          for (UUID phoneId : affected) {
                                                 PhoneService.ownerOfPhone(player, phoneId).map(ownerId -> player.serverLevel().getServer().getPlayerList().getPlayer(ownerId))
                                                         .ifPresent(holder -> PhoneService.validate(holder.getMainHandItem(), holder).filter(record -> record.id().equals(phoneId)).ifPresent(record -> sendSnapshot(holder, record)));
                                          }
                                   });
                     }
              });
       }

       private static void handlePhotoReservation(PhotoReservationPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player) {
                            // Unlike the other handlers, a throttled reservation still gets a
                            // reply. It is turned into a COOLDOWN result so the client learns why
                            // nothing was granted.
                            PhotoService.ReservationResult result = PlayerPacketCooldowns.allow(player, "photo-reserve", 1000)
                                   ? PhotoService.reserve(player, payload.phoneId())
                                   : PhotoService.ReservationResult.rejected(PhotoService.ReservationOutcome.COOLDOWN);
                            // This is a switch expression over the outcome enum with no default,
                            // so a new enum constant will not compile until it is mapped to a
                            // payload code here.
                            int reason = switch (result.outcome()) {
                                   case GRANTED -> PhotoReservationResultPayload.GRANTED;
                                   case NO_PHONE -> PhotoReservationResultPayload.NO_PHONE;
                                   case QUOTA_FULL -> PhotoReservationResultPayload.QUOTA_FULL;
                                   case RESERVATION_ACTIVE -> PhotoReservationResultPayload.RESERVATION_ACTIVE;
                                   case COOLDOWN -> PhotoReservationResultPayload.COOLDOWN;
                            };
                            // The reply always echoes the phone id and carries the result's token
                            // together with the numeric reason.
                            PacketDistributor.sendToPlayer(player, new PhotoReservationResultPayload(payload.phoneId(), result.token(), reason));
                     }
              });
       }

       private static void handlePhotoUpload(PhotoUploadPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player) {
                            // A throttled upload also discards the player's pending reservation,
                            // so the client has to reserve again before retrying.
                            if (!PlayerPacketCooldowns.allow(player, "photo-upload", 2000)) {
                                   PhotoService.discardReservation(player.getUUID());
                                   PacketDistributor.sendToPlayer(player, new PhotoUploadResultPayload(payload.phoneId(), false, "uploading too quickly, please wait"));
                                   return;
                            }
                            // upload checks the phone, the token and the PNG bytes. An empty
                            // result covers every refusal.
                            Optional<com.dalrovio.voxelphone.phone.PhonePhoto> photo = PhotoService.upload(player, payload.phoneId(), payload.token(), payload.png());
                            // On success the snapshot is sent before the upload result, so the new
                            // photo is already listed when the client sees the success.
                            boolean saved = photo.map(result -> {
                                   PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                                   return true;
                            }).orElse(false);
                            // A failure reports one combined message, because upload does not say
                            // which check failed.
                            PacketDistributor.sendToPlayer(player, new PhotoUploadResultPayload(payload.phoneId(), saved, saved ? "" : "reservation expired, quota reached, or phone unavailable"));
                     }
              });
       }

       private static void handlePhotoAction(PhotoActionPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // "print" has its own key "photo-print" at interval 1000, and every other
                     // photo action shares "photo-action" at 250.
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, payload.action().equals("print") ? "photo-print" : "photo-action", payload.action().equals("print") ? 1000 : 250)) {
                            // "list" sends a snapshot only when the held phone matches the payload
                            // and has the app id "gallery" installed.
                            if (payload.action().equals("list")) {
                                   // A refresh mutates no state: gate it on an installed Gallery and snapshot.
                                   PhoneService.validate(player.getMainHandItem(), player).filter(record -> record.id().toString().equals(payload.phoneId()) && record.installedApps().contains("gallery")).ifPresent(record -> sendSnapshot(player, record));
                                   return;
                            }
                            // The remaining actions are separate ifs that each test the action
                            // string. An unrecognised action does nothing and sends nothing.
                            if (payload.action().equals("save_attachment") && PhotoService.saveAttachment(player, payload.phoneId(), payload.photoId()).isPresent()) PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                            if (payload.action().equals("delete") && PhotoService.delete(player, payload.phoneId(), payload.photoId())) PhoneService.validate(player.getMainHandItem(), player).ifPresent(record -> sendSnapshot(player, record));
                            // The printed stack goes into the inventory. If add returns false, the
                            // stack is dropped at the player's position instead.
                            if (payload.action().equals("print")) PhotoService.print(player, payload.phoneId(), payload.photoId()).ifPresent(stack -> {
                                   if (!player.getInventory().add(stack)) player.drop(stack, false);
                            });
                     }
              });
       }

       private static void handlePhotoDownload(PhotoDownloadPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "photo-download", 100)) {
                            // A photo that cannot be read becomes an empty array. That still
                            // passes the size check, so the client always gets a reply, with zero
                            // bytes meaning no data.
                            byte[] png = PhotoService.read(player, payload.phoneId(), payload.photoId()).orElseGet(() -> new byte[0]);
                            // Data larger than the configured MAX_PNG_BYTES is not sent at all,
                            // and the client receives no reply.
                            if (png.length <= MediaConfig.MAX_PNG_BYTES.get()) {
                                   PacketDistributor.sendToPlayer(player, new PhotoDataPayload(payload.phoneId(), payload.photoId(), png));
                            }
                     }
              });
       }

       private static void handleAttachmentDownload(AttachmentDownloadPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     if (context.player() instanceof ServerPlayer player && PlayerPacketCooldowns.allow(player, "attachment-download", 100)) {
                            // As with photos, an unreadable attachment is answered with zero
                            // bytes, and one over MAX_PNG_BYTES gets no reply.
                            byte[] png = PhotoService.readAttachment(player, payload.phoneId(), payload.messageId()).orElseGet(() -> new byte[0]);
                            if (png.length <= MediaConfig.MAX_PNG_BYTES.get()) {
                                   PacketDistributor.sendToPlayer(player, new AttachmentDataPayload(payload.phoneId(), payload.messageId(), png));
                            }
                     }
              });
       }

       /**
        * This is the snapshot used after actions. It includes recent messages, message peers'
        * numbers and photos.
        */
       private static void sendSnapshot(ServerPlayer player, PhoneRecord record) {
              sendSnapshot(player, record, true);
       }

       /**
        * This is used only for the explicit snapshot request. It sends empty message and photo
        * lists and skips message peers when collecting numbers.
        */
       private static void sendInitialSnapshot(ServerPlayer player, PhoneRecord record) {
              sendSnapshot(player, record, false);
       }

       private static void sendSnapshot(ServerPlayer player, PhoneRecord record, boolean includeHistory) {
              // Saved phone data is always taken from the overworld, whatever level the player is
              // in.
              PhoneSavedData data = PhoneSavedData.get(player.serverLevel().getServer().overworld());
              // Materialize the contacts before the record is stored and sent.
              record = PhoneService.materializeContacts(record, data);
              // The materialized record is stored, so every snapshot also writes the phone back to
              // saved data.
              data.put(record);
              // record is reassigned above and so cannot be captured by the lambdas below. This
              // final copy is what they use.
              PhoneRecord snapshotRecord = record;
              // Phones this phone may text: its contacts and the members of its groups.
              Set<UUID> textPhoneIds = new LinkedHashSet<>();
              // The LinkedHashSet keeps first-seen order and drops duplicates: contacts first,
              // then group members, then message peers. When the list is cut at
              // MAX_CONTACT_NUMBERS, contacts are kept first.
              snapshotRecord.contacts().stream().map(PhoneContact::phoneId).forEach(textPhoneIds::add);
              // Group membership includes this phone itself, and that id is filtered out below.
              data.groupsFor(snapshotRecord.id()).forEach(group -> textPhoneIds.addAll(group.memberPhoneIds()));
              // With history, also add the peers of recent messages so their numbers resolve.
              if (includeHistory) data.recentMailbox(snapshotRecord.id(), PhoneSnapshotPayload.MAX_MESSAGES).forEach(message ->
                      textPhoneIds.add(message.senderPhoneId().equals(snapshotRecord.id()) ? message.recipientPhoneId() : message.senderPhoneId()));
              // This phone's own id is removed, ids missing from saved data are dropped, and the
              // rest are capped and paired with their numbers. With contacts A and B and a group
              // of {self, B, C}, the result is A, B and C.
              List<PhoneNumberEntry> contactNumbers = textPhoneIds.stream()
                      .filter(id -> !id.equals(snapshotRecord.id()))
                      .map(data::get)
                      .flatMap(Optional::stream)
                      .limit(PhoneSnapshotPayload.MAX_CONTACT_NUMBERS)
                      .map(phone -> new PhoneNumberEntry(phone.id(), phone.number()))
                      .toList();
              // Only apps visible to this player are listed, capped at MAX_MOD_APPS in registry
              // order.
              List<PhoneModAppSnapshot> modApps = VoxelPhone.phoneApps().apps().stream()
                      .filter(app -> VoxelPhone.phoneApps().visibleTo(player, app))
                      .limit(PhoneSnapshotPayload.MAX_MOD_APPS)
                      .map(app -> {
                             // Only KubeJS apps carry a custom icon; other apps leave this empty.
                             String iconUrl = "";
                             // Empty strings rather than null are sent for apps without a custom
                             // icon.
                             String iconHash = "";
                             // The app's runtime instance is looked up to tell KubeJS-backed apps
                             // apart from the others.
                             IPhoneApp instance = VoxelPhone.phoneApps().appInstance(app.appId());
                             if (instance instanceof KubeJSPhoneApp kjs) {
                                    com.dalrovio.voxelphone.customapp.CustomPhoneApp dto = kjs.dto();
                                    // A null icon URL from the app definition becomes an empty
                                    // string.
                                    iconUrl = dto.iconUrl() == null ? "" : dto.iconUrl();
                                    // The hash lets clients tell when a cached icon is out of date.
                                    iconHash = Optional.ofNullable(CustomAppIconService.hash(player.server, dto)).orElse("");
                             }
                             // Registry metadata and the icon fields are combined into one
                             // snapshot entry per app.
                             return new PhoneModAppSnapshot(app.appId(), app.modId(), app.label(), app.iconPath(), app.author(), app.category(), app.description(), app.color(), app.appStoreVisible(), iconUrl, iconHash, app.version());
                      }).toList();
              // Only themes visible to this player are listed.
              List<PhoneThemeSnapshot> themes = PhoneThemes.all().stream()
                      .filter(theme -> PhoneThemes.visibleTo(player, theme))
                      .map(theme -> new PhoneThemeSnapshot(
                              theme.id(),
                              theme.name(),
                              theme.author(),
                              theme.version(),
                              theme.description(),
                              theme.previewIcon(),
                              Optional.ofNullable(PhoneThemes.hash(theme.id())).orElse(""),
                              theme.palette()))
                      .toList();
              // Quick settings tiles, with their icon ids split into namespace and path.
              List<QsTileSnapshot> qsTiles = QuickSettingsService.snapshotEntries(snapshotRecord.id(), snapshotRecord.silent()).stream()
                      .map(e -> new QsTileSnapshot(e.id(), splitNamespace(e.iconOn()), splitPath(e.iconOn()),
                              splitNamespace(e.iconOff()), splitPath(e.iconOff()), e.label(), e.stateOn()))
                      .toList();

              // The fourth list is always empty. The mailbox is queried again here rather than
              // reusing the earlier peer query. Groups are capped at MAX_GROUPS, and photos are
              // included only with history and capped at MAX_PHOTOS.
              PacketDistributor.sendToPlayer(player, PhoneSnapshotPayload.from(snapshotRecord, modApps, themes, List.of(), includeHistory ? data.recentMailbox(snapshotRecord.id(), PhoneSnapshotPayload.MAX_MESSAGES).stream().toList() : List.of(),
                      contactNumbers, data.groupsFor(snapshotRecord.id()).stream().limit(PhoneSnapshotPayload.MAX_GROUPS).toList(),
                      includeHistory ? data.photosFor(snapshotRecord.id()).stream().limit(PhoneSnapshotPayload.MAX_PHOTOS).toList() : List.of(),
                      qsTiles));
       }

       /** Splits a namespace:path icon id; a bare path falls back to the voxelphone namespace. */
       private static String splitNamespace(String qualifiedIcon) {
              // Only the first colon counts: "minecraft:block/stone" gives "minecraft", and "bell"
              // gives "voxelphone".
              int colon = qualifiedIcon.indexOf(':');
              return colon < 0 ? "voxelphone" : qualifiedIcon.substring(0, colon);
       }

       /**
        * This pairs with splitNamespace: "minecraft:block/stone" gives "block/stone", and "bell"
        * stays "bell".
        */
       private static String splitPath(String qualifiedIcon) {
              int colon = qualifiedIcon.indexOf(':');
              return colon < 0 ? qualifiedIcon : qualifiedIcon.substring(colon + 1);
       }

       /** Plays the phone's text tone for an incoming text, or reports a vibration when the phone is silent. */
       private static void notifyIncoming(ServerPlayer player, PhoneRecord phone) {
              // A missing phone record produces no alert.
              if (phone == null) return;
              // A silent phone gets a chat line instead of a sound.
              if (phone.silent()) {
                     player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Your phone vibrated"));
                     return;
              }
              // The text tone id is looked up in the sound registry.
              net.minecraft.sounds.SoundEvent sound = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT
                      .get(net.minecraft.resources.ResourceLocation.parse(phone.textTone()));
              // An unregistered tone leaves sound null, and the alert is then silent. Otherwise it
              // plays at volume 0.8 and pitch 1.0 in the players category.
              if (sound != null) player.playNotifySound(sound, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
       }

        /** Picks the notification icon for a message: photo, note or plain text. */
        private static net.minecraft.resources.ResourceLocation pushIconFor(UUID photoId, UUID noteId) {
                // The photo check comes first, so a message with both a photo and a note gets the
                // picture icon.
                if (photoId != null) return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/notification/icons8-picture-32.png");
                if (noteId != null) return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/notification/icons8-note-32.png");
                return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/notification/icons8-sms-32.png");
        }

        /** Builds the notification text from the sender's name and the message, labelling photo- and note-only messages. */
        private static String pushSummary(ServerPlayer sender, PhoneMessage message) {
                // The name shown is the sending player's profile name, not a contact name from the
                // recipient's phone.
                String from = sender.getGameProfile().getName();
                // Labels apply only when the text is blank, and the attachment check comes first.
                // A blank message with a photo reads "<name>: Photo", one with a note reads
                // "<name>: Note: " plus the note title, and any other message shows its text.
                String body = message.attachmentId() != null && message.text().isBlank() ? "Photo"
                        : message.noteUuid() != null && message.text().isBlank() ? "Note: " + message.noteTitle()
                        : message.text();
                return from + ": " + body;
        }

        /**
         * Sends every pending push notification for {@code phone} to its holder; entries whose
         * icon id cannot be parsed are skipped.
         */
        public static void sendPushSnapshot(ServerPlayer player, PhoneRecord phone) {
                // Push data is read from the overworld, where the push service writes it and the
                // clear handler reads it, so the two stay consistent.
                List<PhonePushNotification> pending = PushNotificationSavedData.get(player.serverLevel().getServer().overworld()).pending(phone.id());
                // With nothing pending, no packet is sent.
                if (pending.isEmpty()) return;
                List<PushNotificationSnapshotPayload.Entry> entries = new ArrayList<>();
                for (PhonePushNotification notification : pending) {
                        // tryParse returns null for an icon id that cannot be parsed, and that
                        // notification is left out instead of failing the whole snapshot.
                        var icon = net.minecraft.resources.ResourceLocation.tryParse(notification.icon());
                        if (icon != null) {
                                entries.add(new PushNotificationSnapshotPayload.Entry(icon.getNamespace(), icon.getPath(),
                                        notification.appId(), notification.text(), notification.id().toString(), notification.createdAt(),
                                        notification.clickAction(), notification.actionData()));
                        }
                }
                // If every pending entry was skipped, nothing is sent rather than an empty list.
                if (entries.isEmpty()) return;
                // The payload is keyed by the phone id string, which is the same form the clear
                // request sends back.
                PacketDistributor.sendToPlayer(player, new PushNotificationSnapshotPayload(phone.id().toString(), entries));
        }

       private static void handlePushNotification(PushNotificationPayload payload, IPayloadContext context) {
              // Single new notifications go to the client as they arrive.
              context.enqueueWork(() -> VoxelPhoneClient.receivePushNotification(payload));
       }

       private static void handlePushNotificationSnapshot(PushNotificationSnapshotPayload payload, IPayloadContext context) {
              // The full pending list replaces or merges on the client through
              // receivePushSnapshot.
              context.enqueueWork(() -> VoxelPhoneClient.receivePushSnapshot(payload));
       }

       private static void handlePushNotificationClear(ClearPushNotificationPayload payload, IPayloadContext context) {
              context.enqueueWork(() -> {
                     // Clearing is allowed only for the phone held in the main hand, gated at
                     // interval 250.
                     if (context.player() instanceof ServerPlayer serverPlayer && PlayerPacketCooldowns.allow(serverPlayer, "push-clear", 250)) {
                            PhoneService.validate(serverPlayer.getMainHandItem(), serverPlayer)
                                    .filter(phone -> phone.id().toString().equals(payload.phoneId()))
                                    .ifPresent(phone -> {
                                           try {
                                                  // Both ids are parsed as UUIDs. A malformed value of
                                                  // either one ends in the catch, and nothing is
                                                  // dequeued.
                                                  UUID notifId = UUID.fromString(payload.notificationId());
                                                  UUID phoneId = UUID.fromString(payload.phoneId());
                                                  // The entry is removed from the same overworld store
                                                  // that sendPushSnapshot reads from, so a cleared
                                                  // notification is absent from later snapshots.
                                                  PushNotificationSavedData.get(serverPlayer.serverLevel().getServer().overworld()).dequeue(phoneId, notifId);
                                           } catch (IllegalArgumentException ignored) {
                                           }
                                    });
                     }
              });
       }
}
