/*
 * Hosts four pages in a swipeable pager and links them to the incubator over audio in both
 * directions. A background thread reads microphone samples in chunks into an FskDecoder. The
 * decoder's status and byte callbacks are posted to the main thread, where onStatus toggles the
 * "no signal" message and onFrame chooses the packet type by frame length and writes the parsed
 * values into the views of whichever pages exist. Outgoing commands (button steps, memory read and
 * write, relay test words) all go through send, which encodes them on one background executor and
 * writes the samples to a single streaming AudioTrack.
 */
package ua.priverio.incubator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the main, cooling, settings and test pages in a DeactivatedViewPager and keeps each page
 * that attaches. Hears the incubator: records audio into an FskDecoder and hands each frame, by
 * its length, to the pages on the main thread. Talks to it: each command goes out as one burst of
 * FskEncoder tones through an AudioTrack.
 */
public class MainActivity extends AppCompatActivity implements MainFragment.OnFragmentInteractionListener,
        CoolingFragment.OnCoolingActionListener, SettingsFragment.SettingsCallback,
        IncubatorTestFragment.TestListener, FskDecoder.DecoderListener {
    /**
     * The track and the recorder both run at this rate. FskEncoder and FskDecoder work from
     * config.sampleRate, so the tones keep their frequencies only while the two values agree.
     */
    static final int SAMPLE_RATE = 44100;

    /**
     * The last 300 flags frames (tempCurrent, humCurrent, tempTarget, humTarget each) as MainFragment.pushSamples
     * reads them; kept across activities, so a re-created main page shows the history.
     */
    static int[] history;
    /**
     * Next write index into history. It is always a multiple of 4 and wraps to 0 at 1200. Once the
     * ring is full it also marks the oldest entry: after 301 frames it is 4, slots 0–3 hold the
     * newest frame and slots 4–7 the oldest.
     */
    static int historyPos = 0;

    /**
     * Swiping is turned off and on through setControlsLocked.
     */
    DeactivatedViewPager pager;
    /**
     * The page references are set by the pages' attach callbacks, not by the adapter. They are
     * null until a page attaches and may point at a page whose view is gone, which is why frame
     * handling goes through hasView.
     */
    MainFragment mainFragment;
    CoolingFragment coolingFragment;
    SettingsFragment settingsFragment;
    IncubatorTestFragment testFragment;

    /**
     * onStatus and onBytes post through this handler, so the pages' views are changed only on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioRecord recorder;
    private Thread recordThread;
    /**
     * Written on the main thread in onDestroy and read by the audio-in loop. Being volatile makes
     * the stop visible to that loop.
     */
    private volatile boolean recording;
    /**
     * Loaded once in onCreate and shared by the decoder and by every FskEncoder that send creates.
     */
    private FskConfig config;
    /**
     * Started once in onCreate. After that, only tasks on the sender thread write to it or release
     * it.
     */
    private AudioTrack track;
    /** Bursts go out one after another, off the main thread. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /** The incubator's settings memory as setValue fills it; writeMemory sends it. */
    private final StatusPacket memory = new StatusPacket();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keep-screen-on preference is read here only when the activity is created.
        if (MyApplication.preferences.getBoolean("s_screenon", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        pager = findViewById(R.id.pager);
        // All four pages stay alive, so frames can reach any of them.
        pager.setOffscreenPageLimit(3);
        // After a re-creation the fragment manager can restore existing pages without calling
        // getItem. The page references therefore come from the attach callbacks rather than from
        // here.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new MainFragment();
                    case 1: return new CoolingFragment();
                    case 2: return new SettingsFragment();
                    default: return new IncubatorTestFragment();
                }
            }

            @Override
            public int getCount() {
                // Must match the four cases in getItem and the offscreen limit of 3 set above.
                return 4;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Settings changed on another page apply when the main page comes back.
                if (position == 0 && mainFragment != null) mainFragment.refreshSettings();
            }
        });
        // Paging starts enabled; setControlsLocked(true) turns it off.
        pager.setPagingEnabled(true);

        // This callback fires when a page's view is created, after the page has attached and set
        // mainFragment. Passing false watches only fragments in this activity's own manager.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // A main page made after frames have come gets the history, oldest entry first.
                if (f == mainFragment && history != null) mainFragment.pushSamples(history, historyPos);
            }
        }, false);

        try {
            // The IOException becomes an unchecked exception, so the activity fails to start
            // rather than running without a config.
            config = new FskConfig();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The buffer is the platform minimum or 4096 bytes, whichever is larger. In stream mode a
        // write blocks until its data is queued, which is why writes happen only on the sender
        // thread.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(4096, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
        track.play();

        // With the permission already held, recording starts at once. Otherwise it starts from
        // onRequestPermissionsResult after a grant. Until then no decoder exists and no frames
        // arrive, while sending still works.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startRecording();
        else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked. A denial leaves
        // recording off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecording();
    }

    private void startRecording() {
        final FskDecoder decoder = new FskDecoder(config, this);
        // bufferSize counts bytes, and each 16-bit sample takes two. A 4096-byte buffer therefore
        // gives a 2048-sample read array.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recorder.startRecording();
        recording = true;
        final short[] buffer = new short[bufferSize / 2];
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    // read blocks until samples arrive and returns either the count or a negative
                    // error code. Error codes and zero are skipped. The decoder gets its own copy,
                    // trimmed to count, because the next read overwrites buffer.
                    int count = recorder.read(buffer, 0, buffer.length);
                    if (count > 0) decoder.appendSamples(Arrays.copyOf(buffer, count));
                }
            }
        }, "audio-in");
        recordThread.start();
    }

    @Override
    protected void onDestroy() {
        // Order matters here. The flag ends the loop, stop() lets a blocked read return, and join
        // waits for the thread, so release never runs under a read in progress.
        if (recorder != null) {
            recording = false;
            recorder.stop();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.release();
        }
        // Releasing the track on the sender queues it behind any bursts already waiting, so those
        // are still written first. shutdown lets the queued tasks run but accepts no new ones.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                track.release();
            }
        });
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public void onStatus(final int statusCode) {
        // Any non-zero status hides the message, and 0 shows it. The text is set every time, so
        // either page shows it correctly whenever it becomes visible.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Silence (status 0) shows "no signal" on the main and cooling pages.
                int visibility = statusCode == 0 ? View.VISIBLE : View.GONE;
                if (hasView(mainFragment)) {
                    mainFragment.messageText.setText("Нет сигнала");
                    mainFragment.messageText.setVisibility(visibility);
                }
                if (hasView(coolingFragment)) {
                    coolingFragment.messageView.setText("Нет сигнала");
                    coolingFragment.messageView.setVisibility(visibility);
                }
            }
        });
    }

    @Override
    public void onBytes(final byte[] bytes) {
        // The frame is handed to the main thread unchanged. onFrame parses it there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFrame(bytes);
            }
        });
    }

    private static boolean hasView(Fragment fragment) {
        // A page can be attached, and so referenced, while its view is not yet made or already
        // destroyed. View fields are only touched when getView() is non-null.
        return fragment != null && fragment.getView() != null;
    }

    /** Frames are told apart by their length. */
    void onFrame(byte[] bytes) {
        // Lengths 13, 14 and 28 mean a flags, a reading and a status frame. Any other length is
        // ignored. The flags parse result is not checked, because the length is already known to
        // fit.
        if (bytes.length == 13) {
            FlagsPacket fp = new FlagsPacket();
            fp.parse(bytes);
            // 1200 slots hold 300 frames of four values each. The array is static, so it outlives
            // the activity and is replayed into a re-created main page.
            if (history == null) history = new int[1200];
            history[historyPos] = fp.tempCurrent;
            history[historyPos + 1] = fp.humCurrent;
            history[historyPos + 2] = fp.tempTarget;
            history[historyPos + 3] = fp.humTarget;
            // Example: with historyPos at 1196, the four writes fill 1196–1199 and (1196 + 4) %
            // 1200 wraps the index back to 0.
            historyPos = (historyPos + 4) % history.length;
            if (hasView(mainFragment)) {
                mainFragment.updateState(fp);
                // The target arrives in hundredths: 3780 shows as "37.8", or "37.80" in
                // two-decimal mode. Locale.ROOT keeps the decimal point a dot on every device.
                mainFragment.tempSetpointText.setText(String.format(Locale.ROOT,
                        mainFragment.twoDecimals ? "%.2f" : "%.1f", (float) fp.tempTarget / 100.0f));
                mainFragment.humSetpointText.setText("" + fp.humTarget);
            }
            if (hasView(coolingFragment)) {
                // coolerMode 1 selects the normal cooling icon, 2 the red one, and any other value
                // the dark one.
                coolingFragment.coolerImage.setImageResource(fp.coolerMode == 1 ? R.drawable.ic_main_cool
                        : fp.coolerMode == 2 ? R.drawable.ic_main_cool_red : R.drawable.ic_main_cool_dark);
                // Masking with 0xFF reads byte 12 as an unsigned minute count, so 200 shows as
                // "200 мин" rather than -56.
                coolingFragment.coolTimeView.setText((bytes[12] & 0xFF) + " мин");
            }
        } else if (bytes.length == 14) {
            ReadingPacket packet = new ReadingPacket();
            // The reading reaches the test page only if it parses and that page has a view.
            // Otherwise the frame is dropped silently.
            if (packet.parse(bytes) && hasView(testFragment)) testFragment.showStatus(packet);
        } else if (bytes.length == 28) {
            StatusPacket packet = new StatusPacket();
            if (packet.parse(bytes) && hasView(settingsFragment)) {
                // The fields' watchers hand each value on to setValue, so the memory image follows.
                settingsFragment.offsetT1Edit.setText("" + packet.offsetT1);
                settingsFragment.offsetT2Edit.setText("" + packet.offsetT2);
                settingsFragment.offsetHumEdit.setText("" + packet.offsetHum);
                settingsFragment.deltaTEdit.setText("" + packet.deltaT);
                settingsFragment.deltaHumEdit.setText("" + packet.deltaHum);
                settingsFragment.alarmTempMinEdit.setText("" + packet.alarmTempMin);
                settingsFragment.alarmTempMaxEdit.setText("" + packet.alarmTempMax);
                settingsFragment.alarmHumMinEdit.setText("" + packet.alarmHumMin);
                settingsFragment.alarmHumMaxEdit.setText("" + packet.alarmHumMax);
                settingsFragment.realDeltaHumEdit.setText("" + packet.realDeltaHum);
                // setupEdit is filled before updateCheckboxes, so the check boxes follow the new
                // bits. For example, 133 = 128 + 4 + 1 ticks setup128, setup4 and setup1.
                settingsFragment.setupEdit.setText("" + packet.setup);
                settingsFragment.updateCheckboxes();
            }
        }
    }

    @Override
    public void onFragmentAttached(MainFragment fragment) {
        // Each newly attached page replaces the old reference, so a re-created page takes over
        // from its predecessor.
        mainFragment = fragment;
    }

    @Override
    public void onFragmentAttached(CoolingFragment fragment) {
        coolingFragment = fragment;
    }

    @Override
    public void onFragmentAttached(IncubatorTestFragment fragment) {
        testFragment = fragment;
    }

    @Override
    public void register(SettingsFragment set) {
        settingsFragment = set;
    }

    @Override
    public void setControlsLocked(boolean value) {
        // Locked controls mean no swiping, and unlocking turns swiping back on.
        pager.setPagingEnabled(!value);
    }

    /** Sends one command as one burst of tones, PCM 16-bit little-endian. */
    void send(final byte[] command) {
        // A single-thread executor sends bursts in call order and never overlaps them. Because the
        // blocking track write stays off the main thread, the UI is not held while a burst plays.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Each burst gets a fresh encoder, which starts its tone phase at zero.
                short[] tones = new FskEncoder(config).encode(command);
                // Each sample takes two bytes. The short view shares the buffer's little-endian
                // order, so every sample lands low byte first.
                ByteBuffer pcm = ByteBuffer.allocate(tones.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                pcm.asShortBuffer().put(tones);
                track.write(pcm.array(), 0, pcm.capacity());
            }
        });
    }

    @Override
    public void onButtonPressed(String btn) {
        // The label's ASCII bytes are the command: "T+" goes out as the two bytes 'T', '+'.
        send(btn.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void onTempStep(String direction) {
        send(direction.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public void setValue(int what, float val) {
        // Codes 4–7 keep the float as given. The other listed codes truncate with the int cast, so
        // 2.9 is stored as 2. Codes not listed change nothing.
        switch (what) {
            case 4: memory.offsetT1 = val; break;
            case 5: memory.offsetT2 = val; break;
            case 6: memory.offsetHum = val; break;
            case 7: memory.deltaT = val; break;
            case 9: memory.setup = (int) val; break;
            case 20: memory.deltaHum = (int) val; break;
            case 21: memory.alarmTempMin = (int) val; break;
            case 22: memory.alarmTempMax = (int) val; break;
            case 23: memory.alarmHumMin = (int) val; break;
            case 24: memory.alarmHumMax = (int) val; break;
            case 25: memory.realDeltaHum = (int) val; break;
        }
    }

    @Override
    public void readMemory() {
        // A single 'R' byte. The incubator's answer arrives as a 28-byte status frame, which
        // onFrame writes into the settings fields.
        send(new byte[]{'R'});
    }

    @Override
    public void writeMemory() {
        // Sends the image built from setValue calls, including the values the field watchers pass
        // on after a read.
        send(memory.toBytes());
    }

    @Override
    public void onTestCommand(int relayState) {
        // The relay word goes out low byte first, so the stop word 0x4000 is sent as 'S', 0x00,
        // 0x40.
        byte[] relays = StatusPacket.shortToBytes(relayState);
        send(new byte[]{'S', relays[0], relays[1]});
        // 0x4000 stops the test; anything else runs it.
        boolean stopped = relayState == 0x4000;
        // Only the stop word shows Start again. Every other word shows Stop.
        testFragment.startButton.setVisibility(stopped ? View.VISIBLE : View.GONE);
        testFragment.stopButton.setVisibility(stopped ? View.GONE : View.VISIBLE);
    }
}
