/*
 * Builds five fixed pages once in the constructor: clock, music, system stats, deck pages and
 * settings header. It serves them through a RecyclerView, where binding a position moves that
 * page's existing view into a plain frame holder. applyState is the main entry point: it stores
 * the new state, pushes music, system and profile data into the panels, and ends by calling
 * updateHeader. updateHeader also reads the mutable status field, so it can be called on its own
 * after status changes. applyInsets forwards inset values to each panel that implements
 * PointerMoveListener.
 */
package app.ui;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.PendingAction;
import app.core.StateHolder;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.TrustedDesktopCredential;
import com.ralvovan.controlpad.model.ControlPadState;
import com.ralvovan.controlpad.model.DeckPage;
import com.ralvovan.controlpad.model.MusicState;
import com.ralvovan.controlpad.model.Profile;
import com.ralvovan.controlpad.model.SystemState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ControlPadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public final StateHolder monetization;
  public final MediaControlView musicPanel;
  public final SystemStatsView systemPanel;
  public final DeckPageView pagesPanel;
  public final SettingsPanelView headerPanel;
  /**
   * Immutable list that fixes page order: position 0 is the clock, 1 music, 2 system, 3 deck pages
   * and 4 the header; getItemCount and onBindViewHolder both index into it.
   */
  public final List modeViews;
  /**
   * Connection text shown by updateHeader, starting as "Connecting"; only the exact string
   * "Connected" turns the status dot green and shows the connection label.
   */
  public String status;
  /**
   * Last state passed to applyState, or a default ControlPadState until the first call.
   */
  public ControlPadState state;

  public ControlPadAdapter(final MainActivity activity, final DesktopClient client, final StateHolder monetization, final MainActionRunner openLyrics, final MainActionRunner openTrackpad, final MainActionRunner openSecondScreen, final MainActionRunner openCamera, final MainActionRunner openGamepad, final MainActionRunner clockAction, final ControlCallbacks onMediaCommand, final MainActionRunner isDemoMode, final MainActionRunner exitDemo, final MainActionRunner showSwitchDialog, final MainActionRunner onUsageChoice) {
    super();
    this.monetization = monetization;
    ClockView clockPanel = new ClockView(activity, clockAction);
    this.musicPanel = new MediaControlView(activity, client, openLyrics, onMediaCommand);
    this.systemPanel = new SystemStatsView(activity);
    this.pagesPanel = new DeckPageView(activity, client, openTrackpad, openSecondScreen, openCamera, openGamepad);
    this.headerPanel = new SettingsPanelView(activity, monetization, client, isDemoMode, exitDemo, showSwitchDialog, onUsageChoice);
    this.modeViews = CollectionsKt.listOf(new View[] { clockPanel, this.musicPanel, this.systemPanel, this.pagesPanel, this.headerPanel });
    // Each page is tagged with its position so it can be looked up later.
    int index = 0;
    for (Object item : this.modeViews) {
      int currentIndex = index++;
      // The counter only turns negative if the int wrapped around, and then a Kotlin
      // index-overflow exception is thrown.
      if (currentIndex < 0) {
        CollectionsKt.throwIndexOverflow();
        throw null;
      }
      ((View)item).setTag("mode-" + currentIndex);
    }
    this.status = "Connecting";
    this.state = new ControlPadState();
  }

  @Override
  public final int getItemCount() {
    return this.modeViews.size();
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    ViewGroup host = ((FrameHolder)viewHolder).frame;
    // Each page is one long-lived view, so when its position is bound into a different frame it
    // must first be detached from the old parent; Android refuses to add a view that still has a
    // parent.
    ViewParent viewParent = ((View)this.modeViews.get(position)).getParent();
    ViewGroup parentGroup = viewParent instanceof ViewGroup ? (ViewGroup)viewParent : null;
    if (parentGroup != null) parentGroup.removeView((View)this.modeViews.get(position));
    // Clears whatever page this recycled frame held before, so a frame never shows two pages; -1
    // is MATCH_PARENT, so the page fills the frame.
    host.removeAllViews();
    host.addView((View)this.modeViews.get(position), new FrameLayout.LayoutParams(-1, -1));
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every position uses this same empty holder and viewType is ignored; the content is added
    // later by onBindViewHolder.
    FrameLayout frame = new FrameLayout(parent.getContext());
    frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
    return new FrameHolder(frame);
  }

  public final void applyState(ControlPadState state) {
    this.state = state;
    MusicState music = state.getMusic();
    MediaControlView musicPanel = this.musicPanel;

    String title = music.getTitle();
    String titleText;
    // A null or whitespace-only title shows "No track"; any other title is shown trimmed.
    if (title != null) {
      titleText = StringsKt.trim(title).toString();
      if (titleText.length() <= 0) {
        titleText = "No track";
      }
    } else {
      titleText = "No track";
    }
    musicPanel.titleView.setText(titleText);

    // Artist falls back to album, then source.
    String artist = music.getArtist();
    // Each candidate is trimmed before the blank check, e.g. artist "  ", album null and source
    // "Radio" give "Radio".
    String artistLine = artist != null ? StringsKt.trim(artist).toString() : null;
    if (artistLine == null || artistLine.length() <= 0) {
      String album = music.getAlbum();
      artistLine = album != null ? StringsKt.trim(album).toString() : null;
      if (artistLine == null || artistLine.length() <= 0) {
        String source = music.getSource();
        artistLine = source != null ? StringsKt.trim(source).toString() : null;
        if (artistLine == null || artistLine.length() <= 0) {
          artistLine = "Unknown artist";
        }
      }
    }
    musicPanel.artistView.setText(artistLine);

    Long durationMs = music.getDurationMs();
    long value;
    // A missing or negative duration is stored as 0.
    if (durationMs != null) {
      value = durationMs;
    } else {
      value = 0L;
    }

    long duration = value;
    if (value < 0L) {
      duration = 0L;
    }

    musicPanel.durationMs = duration;
    // The first argument is a key built from the raw metadata, with nulls printed as "null", e.g.
    // "Song|null|null|180000"; the untrimmed position, duration and playing flag go with the
    // current elapsedRealtime timestamp.
    musicPanel.progressClock.update(music.getTitle() + "|" + music.getArtist() + "|" + music.getAlbum() + "|" + music.getDurationMs(), music.getPositionMs(), music.getDurationMs(), music.isPlaying(), SystemClock.elapsedRealtime());
    musicPanel.playButton.setIconId(music.isPlaying() ? "pause" : "play");
    musicPanel.updateProgress();

    Integer volumePercent = music.getVolumePercent();
    Integer volume;
    if (volumePercent != null) {
      // Volume is clamped to 0..100, e.g. 130 becomes 100 and 45 moves the bar to 0.45; a null
      // volume puts the bar at 0 and shows "--%".
      volume = RangesKt.coerceIn(volumePercent.intValue(), 0, 100);
    } else {
      volume = null;
    }

    musicPanel.volumeBar.animateTo((volume != null ? volume.intValue() : 0) / 100.0F, true);
    musicPanel.volumeLabel.setText(volume != null ? volume.intValue() + "%" : "--%");

    String artworkAssetId = music.getArtworkAssetId();
    // Artwork state is reset only when the asset id differs (a null-aware comparison): the queued
    // load is cancelled, retries restart at 0, and a null id fades the old art out over 180 ms.
    if (!Intrinsics.areEqual(musicPanel.artUrl, artworkAssetId)) {
      PendingAction pendingLoad = musicPanel.pendingLoad;
      if (pendingLoad != null) {
        musicPanel.handler.removeCallbacks(pendingLoad);
      }

      musicPanel.pendingLoad = null;
      musicPanel.artUrl = artworkAssetId;
      musicPanel.pendingArtUrl = null;
      musicPanel.artRetryCount = 0;
      if (artworkAssetId == null) {
        musicPanel.loadedArtUrl = null;
        musicPanel.artView.animate().alpha(0.0F).setDuration(180L).withEndAction(new ViewRefreshTask(musicPanel, 2)).start();
      }
    }

    // Runs on every state, not only when the asset id changed.
    musicPanel.loadArtwork();

    SystemState system = state.getSystem();
    SystemStatsView systemPanel = this.systemPanel;
    // CPU and memory use "%.0f%%", so 37.6 shows "38%", and the meter level is the percent divided
    // by 100.
    systemPanel.cpuView.update(String.format("%.0f%%", system.getCpuPercent()), "Processor load", system.getCpuPercent() / 100.0F);
    systemPanel.ramView.update(String.format("%.0f%%", system.getMemoryPercent()),
        SystemStatsView.formatGigabytes(system.getMemoryUsedBytes()) + " / " + SystemStatsView.formatGigabytes(system.getMemoryTotalBytes()),
        system.getMemoryPercent() / 100.0F);

    Float batteryPercent = system.getBatteryPercent();
    // A missing battery percent shows "N/A" and a meter level of 0.
    String batteryText = batteryPercent != null ? String.format("%.0f%%", batteryPercent.floatValue()) : "N/A";
    Boolean batteryIsCharging = system.getBatteryIsCharging();
    String powerText;
    // Charging shows "Charging"; not charging shows the power source or else "Battery"; an unknown
    // charging state shows the power source or else "Not applicable".
    if (batteryIsCharging != null) {
      if (batteryIsCharging) {
        powerText = "Charging";
      } else {
        powerText = system.getPowerSource();
        if (powerText == null) {
          powerText = "Battery";
        }
      }
    } else {
      powerText = system.getPowerSource();
      if (powerText == null) {
        powerText = "Not applicable";
      }
    }
    Float batteryLevel = system.getBatteryPercent();
    systemPanel.powerView.update(batteryText, powerText, (batteryLevel != null ? batteryLevel.floatValue() : 0.0F) / 100.0F);

    Float cpuTemperature = system.getCpuTemperatureCelsius();
    String cpuTemperatureText = cpuTemperature != null ? String.format("%.0f C", cpuTemperature.floatValue()) : "N/A";
    Float cpuTemperatureLevel = system.getCpuTemperatureCelsius();
    // Temperatures are divided by 100, so 65 C gives a level of 0.65; a missing reading shows
    // "N/A" at level 0.
    systemPanel.cpuTempView.setReading(cpuTemperatureText, "Live sensor", (cpuTemperatureLevel != null ? cpuTemperatureLevel.floatValue() : 0.0F) / 100.0F);

    Float gpuTemperature = system.getGpuTemperatureCelsius();
    String gpuTemperatureText = gpuTemperature != null ? String.format("%.0f C", gpuTemperature.floatValue()) : "N/A";
    Float gpuTemperatureLevel = system.getGpuTemperatureCelsius();
    systemPanel.gpuTempView.setReading(gpuTemperatureText, "Live sensor", (gpuTemperatureLevel != null ? gpuTemperatureLevel.floatValue() : 0.0F) / 100.0F);

    long networkRxBytesPerSec = system.getNetworkRxBytesPerSec();
    long totalBytesPerSec = system.getNetworkTxBytesPerSec() + networkRxBytesPerSec;
    // Logarithmic scale: 10^7 bytes per second fills the meter.
    float networkLevel = (float)(Math.log10(Math.max(1.0, totalBytesPerSec)) / 7.0);
    // For example, 10,000 B/s in total gives log10 of 4, and 4 / 7 is about 0.57; zero traffic is
    // raised to 1 so the level is 0 instead of negative infinity.
    systemPanel.networkView.setReading(SystemStatsView.formatSpeed(totalBytesPerSec),
        "Down " + SystemStatsView.formatSpeed(system.getNetworkRxBytesPerSec()) + "  Up " + SystemStatsView.formatSpeed(system.getNetworkTxBytesPerSec()),
        networkLevel);

    // Takes the profile whose id matches the active id. If none matches, the first profile is
    // used. With no profile at all, the pages panel gets an empty list and a null active page id.
    Iterator<Profile> profiles = state.getProfiles().iterator();

    Profile profile;
    while(true) {
      if (!profiles.hasNext()) {
        profile = null;
        break;
      }

      Profile candidate = profiles.next();
      // When several profiles share the active id, the first one in list order wins.
      if (Intrinsics.areEqual(candidate.getId(), state.getActiveProfileId())) {
        profile = candidate;
        break;
      }
    }

    if (profile == null) {
      profile = CollectionsKt.firstOrNull(state.getProfiles());
    }

    List<DeckPage> pages;
    if (profile != null) {
      pages = profile.getPages();
    } else {
      pages = null;
    }

    // Null pages become an empty list, so updatePages never receives a null list.
    List pageList = pages == null ? CollectionsKt.emptyList() : pages;

    String activePageId;
    if (profile != null) {
      activePageId = profile.getActivePageId();
    } else {
      activePageId = null;
    }

    this.pagesPanel.updatePages(activePageId, pageList);
    // The header is refreshed on every state as well as on status changes.
    this.updateHeader();
  }

  public final void updateHeader() {
    String status = this.status;
    SettingsPanelView panel = this.headerPanel;
    LinearLayout editionLayout = panel.editionLayout;
    TextView editionDescription = panel.editionDescription;
    View purchaseView = panel.purchaseView;
    View adsView = panel.adsView;
    View subscriptionView = panel.subscriptionView;
    Button usageButton = panel.usageButton;
    TextView editionLabel = panel.editionLabel;
    DesktopClient client = panel.client;
    // Demo mode is asked of the supplier on each call rather than cached.
    boolean demoMode = (Boolean)panel.demoModeSupplier.invoke();

    // Locale.ROOT keeps the uppercasing independent of the device language.
    panel.statusLabel.setText(demoMode ? "DEMO MODE" : status.toUpperCase(Locale.ROOT));

    int statusColor;
    // "Connected" is tested before demo mode, so the dot is green whenever status is Connected
    // even while the label reads DEMO MODE; otherwise amber for demo and red for anything else.
    if (status.equals("Connected")) {
      statusColor = Color.rgb(49, 180, 106);
    } else if (demoMode) {
      statusColor = Color.rgb(211, 155, 55);
    } else {
      statusColor = Color.rgb(138, 26, 29);
    }
    float radius = ViewHelpers.viewDpToPx(panel, 5);
    panel.statusDot.setBackground(UiStyle.createRoundedDrawable(statusColor, radius, 0));

    String desktopId = client.prefs.getString("active-desktop-id");
    TrustedDesktopCredential credential;
    String name;
    // Short-circuit chain: the name falls back to "Saved desktop" when no active id is stored, no
    // trusted credential matches it, or that credential has no name.
    if (desktopId == null || (credential = client.findTrustedDesktop(desktopId)) == null || (name = credential.getName()) == null) {
      name = "Saved desktop";
    }
    // Priority runs demo first, then connected (name plus connection label), then paired but
    // offline when a desktop token exists, and finally the unpaired hint.
    panel.desktopLabel.setText(demoMode ? "On-device simulation\nNo desktop required"
        : status.equals("Connected") ? name + "\n" + client.getConnectionLabel()
        : client.getDesktopToken() != null ? name.concat("\nWaiting for companion") : "No paired desktop\nOpen pairing to connect");
    panel.demoBadgeView.setVisibility(demoMode ? View.VISIBLE : View.GONE);
    // Paired actions show only outside demo mode and only with a desktop token; the restore view
    // is hidden in every case.
    panel.pairedActionsView.setVisibility(demoMode || client.getDesktopToken() == null ? View.GONE : View.VISIBLE);
    panel.restoreView.setVisibility(View.GONE);

    usageButton.setText("Usage");
    // The button's content description reports analytics on or off, and the button is dimmed to
    // 0.62 alpha while analytics is off.
    usageButton.setContentDescription("Anonymous analytics ".concat(Analytics.isEnabled() ? "on" : "off"));
    usageButton.setAlpha(Analytics.isEnabled() ? 1.0F : 0.62F);

    // Both branches hide the subscription, ads and purchase views and differ only in edition
    // label, colour and description; demo mode returns early.
    if (demoMode) {
      subscriptionView.setVisibility(View.GONE);
      adsView.setVisibility(View.GONE);
      purchaseView.setVisibility(View.GONE);
      editionLabel.setText("DEMO MODE  \u2022  SESSION ONLY");
      editionLabel.setTextColor(Color.rgb(184, 184, 188));
      editionDescription.setText("Explore WingDeck with simulated music, system activity, Deck controls, lyrics, and Trackpad input. No purchase is created.");
      editionLayout.setGravity(Gravity.TOP);
      return;
    }

    subscriptionView.setVisibility(View.GONE);
    adsView.setVisibility(View.GONE);
    purchaseView.setVisibility(View.GONE);
    editionLabel.setText("COMPATIBILITY EDITION  \u2022  FULL ACCESS");
    editionLabel.setTextColor(Color.rgb(29, 185, 84));
    editionDescription.setText("WingDeck includes full access on Android 4.2-5.x. No subscription or advertising is required.");
    editionLayout.setGravity(Gravity.TOP);
  }

  /**
   * Sends the safe insets once to each panel that is a PointerMoveListener, in panel order.
   */
  public final void applyInsets(int left, int right, int bottom) {
    // Matching panels are gathered before any call; the three values are passed unchanged as
    // onMove(left, right, bottom), and no top inset is sent.
    ArrayList listeners = new ArrayList<>();

    for (Object view : this.modeViews) {
      if (view instanceof PointerMoveListener) {
        listeners.add(view);
      }
    }

    int size = listeners.size();
    int index = 0;
    while (index < size) {
      Object listener = listeners.get(index);
      index++;
      ((PointerMoveListener)listener).onMove(left, right, bottom);
    }
  }
}
