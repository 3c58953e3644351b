/*
 * Shows live incubator readings and lets the user nudge the temperature and humidity setpoints.
 * onAttach takes the host as the OnFragmentInteractionListener, and onCreateView binds every view
 * and wires the four step buttons to send "T+", "T-", "H+" or "H-" to that listener. The host then
 * feeds data in two ways: updateState handles one FlagsPacket at a time, setting texts, icons,
 * graph points and, when the status word changes, panel visibility; pushSamples appends a batch of
 * stored samples. Both methods share xCounter and the four graph series. refreshSettings reads two
 * preferences that control decimal places and graph visibility, and it runs on view creation and
 * on each hide or show.
 */
package ua.priverio.incubator;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every use below checks for null because timer ticks
     * and posted runnables can outlive the attachment.
     */
    private OnFragmentInteractionListener listener;
    public TextView messageText;

    /**
     * These view fields are null until onCreateView binds them, so updateState or pushSamples
     * called earlier would throw a NullPointerException.
     */
    public TextView tempValueText;
    public TextView humValueText;
    public TextView tempSetpointText;
    public TextView humSetpointText;
    public TextView tempSecondaryText;

    public ImageView weatingIcon;
    public ImageView coolerIcon;
    public ImageView heaterIcon;
    public ImageView inbusIcon;
    public ImageView migIcon;
    public ImageView doorIcon;
    public ImageView ventIcon;
    public ImageView legM45Icon;
    public ImageView leg0Icon;
    public ImageView legP45Icon;

    public Button tempPlusButton;
    public Button tempMinusButton;
    public Button humPlusButton;
    public Button humMinusButton;

    public LinearLayout temp2Panel;

    public LinearLayout heaterLed;
    public LinearLayout coolerLed;
    public LinearLayout humidifierLed;
    public LinearLayout rotatorLed;
    public LinearLayout ventLed;
    public LinearLayout doorLed;
    public LinearLayout alarmLed;

    public FrameLayout humPanel;
    public FrameLayout tempPanel;


    GraphView tempGraph;
    GraphView humGraph;
    com.jjoe64.graphview.series.LineGraphSeries<com.jjoe64.graphview.series.DataPoint> tempSeries;
    com.jjoe64.graphview.series.LineGraphSeries<com.jjoe64.graphview.series.DataPoint> humSeries;
    com.jjoe64.graphview.series.LineGraphSeries<com.jjoe64.graphview.series.DataPoint> tempTargetSeries;
    com.jjoe64.graphview.series.LineGraphSeries<com.jjoe64.graphview.series.DataPoint> humTargetSeries;

    /**
     * Last statusWord applied by updateState. It starts at 0, so a first packet whose statusWord
     * is 0 skips the visibility block and the layout defaults stay in place.
     */
    int stateId = 0;
    /**
     * Shared x coordinate for all four series, raised by one per point in both updateState and
     * pushSamples. Because it starts at 4, the first point lands at x = 5.
     */
    private double xCounter = 4;

    /**
     * Loaded from the "s_100" preference; selects "%.2f" instead of "%.1f" for temperatures.
     */
    boolean twoDecimals = false;
    /**
     * Loaded from the "s_graph" preference; when false, points are not appended but xCounter still
     * advances.
     */
    boolean graphEnabled = true;

    public MainFragment() {
        new Random();
    }

    /**
     * Implemented by the host context (checked in onAttach). onButtonPressed receives one of the
     * four step codes, and updateState calls setControlsLocked.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentAttached(MainFragment fragment);
        void onButtonPressed(String btn);
        void setControlsLocked(boolean value);
    }

    @Override
    public void onDetach(){
        // Once listener is null, any running repeat timer stops reaching the host, though its
        // ticks still run until the button reads as not pressed.
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        messageText = (TextView)view.findViewById(R.id.msg);
        messageText.setVisibility(View.GONE);

        tempValueText = (TextView) view.findViewById(R.id.tc);
        tempSecondaryText = (TextView) view.findViewById(R.id.tc2);
        tempSetpointText = (TextView) view.findViewById(R.id.tz);
        humValueText = (TextView) view.findViewById(R.id.hc);
        humSetpointText = (TextView) view.findViewById(R.id.hz);


        weatingIcon = (ImageView) view.findViewById(R.id.lWEATING);
        heaterIcon = (ImageView) view.findViewById(R.id.lHEATER);
        coolerIcon = (ImageView) view.findViewById(R.id.lCOOLER);
        inbusIcon = (ImageView)view.findViewById(R.id.inbus);
        migIcon = (ImageView)view.findViewById(R.id.mig);
        doorIcon = (ImageView)view.findViewById(R.id.door);
        ventIcon = (ImageView)view.findViewById(R.id.vent);
        legM45Icon = (ImageView)view.findViewById(R.id.leng_m45);
        leg0Icon = (ImageView)view.findViewById(R.id.leng_0);
        legP45Icon = (ImageView)view.findViewById(R.id.leng_p45);



        tempPlusButton = (Button) view.findViewById(R.id.tplus);
        // A single tap sends exactly one "T+"; holding the button is handled by the long-click
        // listener below.
        tempPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonPressed("T+");
                }
            }
        });
        // Holding the button starts a Timer whose first tick comes at 100 ms and then every 200
        // ms. While the button is still pressed, each tick posts "T+" to the main thread, because
        // TimerTask runs on the timer's own thread. The first tick after release cancels the
        // timer. Returning true consumes the long press so no extra click fires. For example,
        // holding for about 1 s gives ticks at 100, 300, 500, 700 and 900 ms, which means five
        // repeats.
        tempPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (tempPlusButton.isPressed()) {
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener is checked before posting, but it can be
                                        // cleared before this runs, so it is checked again.
                                        if (listener != null) listener.onButtonPressed("T+");
                                    }
                                });
                            }
                        } else {
                            timer.cancel();
                        }
                    }
                }, 100, 200);
                return true;
            }
        });

        // Same tap and hold scheme as T+, sending "T-".
        tempMinusButton = (Button) view.findViewById(R.id.tminus);
        tempMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonPressed("T-");
                }
            }
        });
        tempMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (tempMinusButton.isPressed()) {
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) listener.onButtonPressed("T-");
                                    }
                                });
                            }
                        } else {
                            timer.cancel();
                        }
                    }
                }, 100, 200);
                return true;
            }
        });

        // Same tap and hold scheme as T+, sending "H+".
        humPlusButton = (Button) view.findViewById(R.id.hplus);
        humPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonPressed("H+");
                }
            }
        });
        humPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (humPlusButton.isPressed()) {
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) listener.onButtonPressed("H+");
                                    }
                                });
                            }
                        } else {
                            timer.cancel();
                        }
                    }
                }, 100, 200);
                return true;
            }
        });

        // Same tap and hold scheme as T+, sending "H-".
        humMinusButton = (Button) view.findViewById(R.id.hminus);
        humMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonPressed("H-");
                }
            }
        });
        humMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (humMinusButton.isPressed()) {
                            if (listener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) listener.onButtonPressed("H-");
                                    }
                                });
                            }
                        } else {
                            timer.cancel();
                        }
                    }
                }, 100, 200);
                return true;
            }
        });

        temp2Panel = (LinearLayout) view.findViewById(R.id.temp2panel);

        //graph
        tempGraph = (GraphView) view.findViewById(R.id.tempGraph);
        // The measured temperature line is drawn thick; the target line below it is thinner and
        // lighter.
        tempSeries = new com.jjoe64.graphview.series.LineGraphSeries<>();
        tempSeries.setThickness(10);
        tempSeries.setColor(Color.parseColor("#ef9a9a"));

        // Grid and axis labels are hidden, so only the shape of the lines is shown.
        tempGraph.getGridLabelRenderer().setGridStyle(com.jjoe64.graphview.GridLabelRenderer.GridStyle.NONE);
        tempGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        tempGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        // The X window is fixed at a width of 300, the same as the 300-point cap passed to
        // appendData. With scrollToEnd set on each append, the window follows the newest points.
        tempGraph.getViewport().setXAxisBoundsManual(true);
        tempGraph.getViewport().setMinX(0);
        tempGraph.getViewport().setMaxX(300);

        tempTargetSeries = new com.jjoe64.graphview.series.LineGraphSeries<>();
        tempTargetSeries.setThickness(5);
        tempTargetSeries.setColor(Color.parseColor("#ffcdd2"));
        // The target series is added before the measured one, so the measured line is drawn on top
        // of it.
        tempGraph.addSeries(tempTargetSeries);
        tempGraph.addSeries(tempSeries);

        // Humidity graph, set up the same way as the temperature graph with blue tones.
        humGraph = (GraphView) view.findViewById(R.id.humGraph);
        humSeries = new com.jjoe64.graphview.series.LineGraphSeries<>();
        humSeries.setThickness(10);
        humSeries.setColor(Color.parseColor("#9fa8da"));

        humGraph.getGridLabelRenderer().setGridStyle(com.jjoe64.graphview.GridLabelRenderer.GridStyle.NONE);
        humGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        humGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        humGraph.getViewport().setXAxisBoundsManual(true);
        humGraph.getViewport().setMinX(0);
        humGraph.getViewport().setMaxX(300);

        humTargetSeries = new com.jjoe64.graphview.series.LineGraphSeries<>();
        humTargetSeries.setThickness(5);
        humTargetSeries.setColor(Color.parseColor("#c5cae9"));
        humGraph.addSeries(humTargetSeries);
        humGraph.addSeries(humSeries);

        // These layouts are shown or hidden by updateState according to the packet flags.
        heaterLed = (LinearLayout) view.findViewById(R.id.heatLed);
        coolerLed = (LinearLayout) view.findViewById(R.id.coolLed);
        humidifierLed = (LinearLayout) view.findViewById(R.id.humLed);
        rotatorLed = (LinearLayout) view.findViewById(R.id.rotatorLed);
        ventLed = (LinearLayout) view.findViewById(R.id.ventLed);
        doorLed = (LinearLayout) view.findViewById(R.id.doorLed);
        alarmLed = (LinearLayout) view.findViewById(R.id.alarmLed);

        humPanel = (FrameLayout) view.findViewById(R.id.humPanel);
        tempPanel = (FrameLayout) view.findViewById(R.id.tempPanel);


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; otherwise attaching fails with a RuntimeException
        // naming the context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            // This runs before onCreateView, so the host must not call updateState or pushSamples
            // from inside onFragmentAttached, because the view fields are still null.
            listener.onFragmentAttached(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView so the graph views exist when their visibility is set.
        refreshSettings();

    }

    public void updateState(FlagsPacket fp) {
        // Visibility and the control lock are redone only when statusWord differs from the last
        // one applied. Two packets with the same statusWord leave them unchanged even if their
        // individual flags differ.
        if (fp.statusWord != stateId) {
            stateId = fp.statusWord;

            // Each view here is hidden when its flag is true and shown otherwise. One flag can
            // drive several views: ventEnabled drives both humidifierLed and humPanel, and
            // heaterEnabled drives both doorLed and alarmLed.
            heaterLed.setVisibility(fp.rotateEnabled ? View.GONE : View.VISIBLE);
            tempPanel.setVisibility(fp.rotateEnabled ? View.GONE : View.VISIBLE);

            coolerLed.setVisibility(fp.coolerEnabled ? View.GONE : View.VISIBLE);

            humidifierLed.setVisibility(fp.ventEnabled ? View.GONE : View.VISIBLE);
            rotatorLed.setVisibility(fp.buzzerEnabled ? View.GONE : View.VISIBLE);
            ventLed.setVisibility(fp.alarmEnabled ? View.GONE : View.VISIBLE);
            humPanel.setVisibility(fp.ventEnabled ? View.GONE : View.VISIBLE);

            doorLed.setVisibility(fp.heaterEnabled ? View.GONE : View.VISIBLE);
            alarmLed.setVisibility(fp.heaterEnabled ? View.GONE : View.VISIBLE);


            temp2Panel.setVisibility(fp.doorEnabled ? View.GONE : View.VISIBLE);


            if (listener != null) {
                // Controls are locked when either alarmEnabled or heaterEnabled is set and
                // unlocked when both are clear.
                listener.setControlsLocked(fp.alarmEnabled || fp.heaterEnabled);
            }
        }

        // The counter advances even when graphs are off, so points appended after re-enabling
        // start at a higher x.
        xCounter++;

        if (graphEnabled) {
            // Each append scrolls to the end and keeps at most 300 points. Temperatures arrive in
            // hundredths: tempCurrent 3765 plots as 37.65.
            tempSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, (float) fp.tempCurrent / 100.0f), true, 300);
            // Humidity values are plotted as they arrive, with no division.
            humSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, fp.humCurrent), true, 300);
            tempTargetSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, (float) fp.tempTarget / 100.0f), true, 300);
            humTargetSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, fp.humTarget), true, 300);
        }


        // The format is chosen on each call, so a change to twoDecimals applies from the next
        // packet. Locale.ROOT keeps '.' as the decimal separator whatever the device locale. For
        // example, 3762 gives 37.62, shown as "37.6" or "37.62".
        String tmpFormat = twoDecimals ? "%.2f" : "%.1f";

        tempValueText.setText(String.format(Locale.ROOT, tmpFormat, (float) fp.tempCurrent / 100.0f));
        // Humidity is shown as a whole number through string concatenation.
        humValueText.setText("" + fp.humCurrent);
        tempSecondaryText.setText(String.format(Locale.ROOT, tmpFormat, (float) fp.temp2Current / 100.0f));

        // Mode 1 picks the normal icon, mode 2 the red icon, and any other value the dark icon;
        // the cooler and weating icons below follow the same rule.
        if (fp.heaterMode == 1)
            heaterIcon.setImageResource(R.drawable.ic_main_heat);
        else if (fp.heaterMode == 2)
            heaterIcon.setImageResource(R.drawable.ic_main_heat_red);
        else
            heaterIcon.setImageResource(R.drawable.ic_main_heat_dark);

        if (fp.coolerMode == 1)
            coolerIcon.setImageResource(R.drawable.ic_main_cool);
        else if (fp.coolerMode == 2)
            coolerIcon.setImageResource(R.drawable.ic_main_cool_red);
        else
            coolerIcon.setImageResource(R.drawable.ic_main_cool_dark);

        if (fp.weatingMode == 1)
            weatingIcon.setImageResource(R.drawable.ic_main_weating);
        else if (fp.weatingMode == 2)
            weatingIcon.setImageResource(R.drawable.ic_main_weating_red);
        else
            weatingIcon.setImageResource(R.drawable.ic_main_weating_dark);

        // A bit value of exactly 1 lights the icon; any other value leaves it dark.
        if (fp.bitFlag8 == 1)
            inbusIcon.setImageResource(R.drawable.ic_led_light);
        else
            inbusIcon.setImageResource(R.drawable.ic_led_dark);

        if (fp.bitFlag7 == 1)
            migIcon.setImageResource(R.drawable.ic_led_red);
        else
            migIcon.setImageResource(R.drawable.ic_led_dark);

        // State 1 gives a light LED, state 2 a red LED, and anything else a dark LED; ventState
        // below works the same way.
        if (fp.doorState == 1)
            doorIcon.setImageResource(R.drawable.ic_led_light);
        else if (fp.doorState == 2)
            doorIcon.setImageResource(R.drawable.ic_led_red);
        else
            doorIcon.setImageResource(R.drawable.ic_led_dark);

        if (fp.ventState == 1)
            ventIcon.setImageResource(R.drawable.ic_led_light);
        else if (fp.ventState == 2)
            ventIcon.setImageResource(R.drawable.ic_led_red);
        else
            ventIcon.setImageResource(R.drawable.ic_led_dark);

        // The red bit is tested first, so it wins when both bits are 1. For example, bitFlag2 = 1
        // and bitFlag1 = 1 shows red.
        if (fp.bitFlag2 == 1)
           legM45Icon.setImageResource(R.drawable.ic_led_red);
        else if (fp.bitFlag1 == 1)
           legM45Icon.setImageResource(R.drawable.ic_led_light);
        else
           legM45Icon.setImageResource(R.drawable.ic_led_dark);

        if (fp.bitFlag4 == 1)
           leg0Icon.setImageResource(R.drawable.ic_led_red);
        else if (fp.bitFlag3 == 1)
           leg0Icon.setImageResource(R.drawable.ic_led_light);
        else
           leg0Icon.setImageResource(R.drawable.ic_led_dark);

        if (fp.bitFlag6 == 1)
           legP45Icon.setImageResource(R.drawable.ic_led_red);
        else if (fp.bitFlag5 == 1)
           legP45Icon.setImageResource(R.drawable.ic_led_light);
        else
           legP45Icon.setImageResource(R.drawable.ic_led_dark);
    }

    // samples is a ring buffer of 1200 entries holding interleaved
    // temperature, humidity, temperature target and humidity target values
    public void pushSamples(int[] samples, int offset) {
        // Each group of four ints becomes one point on each series, so a 1200-entry array yields
        // 300 points, exactly filling the graph window. Reading starts at offset and wraps modulo
        // 1200. For example, offset 1198 reads 1198, 1199, 0 and 1 for the first group. offset is
        // a local copy, so the caller's value is unchanged.
        for (int i=0; i < samples.length / 4; i++) {
            int tempCurrent = samples[offset];
            offset = (offset + 1) % 1200;
            int humCurrent =  samples[offset];
            offset = (offset + 1) % 1200;
            int tempTarget =  samples[offset];
            offset = (offset + 1) % 1200;
            int humTarget =  samples[offset];
            offset = (offset + 1) % 1200;

            // This shares the counter with updateState, so batch points continue after any earlier
            // live points.
            xCounter++;

            if (graphEnabled) {
                // Temperatures are in hundredths as in updateState; humidity values are plotted
                // unscaled.
                tempSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, (float) tempCurrent / 100.0f), true, 300);
                humSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, humCurrent), true, 300);
                tempTargetSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, (float) tempTarget / 100.0f), true, 300);
                humTargetSeries.appendData(new com.jjoe64.graphview.series.DataPoint(xCounter, humTarget), true, 300);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    void refreshSettings() {
        // This is skipped while the fragment is detached. Defaults are one decimal place and
        // graphs on. Hiding the graphs does not clear their points.
        if (getActivity() != null) {
            twoDecimals = MyApplication.preferences.getBoolean("s_100", false);
            graphEnabled = MyApplication.preferences.getBoolean("s_graph", true);

            int grVis = graphEnabled ? View.VISIBLE : View.GONE;
            tempGraph.setVisibility(grVis);
            humGraph.setVisibility(grVis);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This runs on both hide and show, so settings changed while the fragment was hidden take
        // effect when it is shown again.
        refreshSettings();
    }
}
