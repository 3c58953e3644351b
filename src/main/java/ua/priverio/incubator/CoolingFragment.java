/*
 * Cooling screen: it inflates its layout, installs its toolbar as the host activity's action bar,
 * and exposes its text, image, layout and button views as public fields that the host updates. The
 * host must implement OnCoolingActionListener. onAttach stores the host and hands it this fragment
 * through onFragmentAttached. The plus and minus buttons report "T+" or "T-" through onTempStep: a
 * tap sends one step, and a long press starts a Timer that keeps sending steps until the button is
 * released. listener is the link all these paths share and is null after detach, so each callback
 * checks it first.
 */
package ua.priverio.incubator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link CoolingFragment.OnCoolingActionListener} interface
 * to handle interaction events.
 */
public class CoolingFragment extends android.support.v4.app.Fragment {

    /**
     * Set only while attached; cleared in onDetach so callbacks stop after detach.
     */
    private CoolingFragment.OnCoolingActionListener listener;

    /**
     * Public so the host, which gets this fragment through onFragmentAttached, can write status
     * and cooling time directly; these fields stay null until onCreateView has run.
     */
    public TextView messageView, coolTimeView;
    public ImageView coolerImage;

    /**
     * The long-press timer tasks read plusButton and minusButton from a background thread to poll
     * isPressed.
     */
    public Button plusButton, minusButton;
    public LinearLayout setupLayout;

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cooling, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Assumes the host activity is an AppCompatActivity; any other host throws ClassCastException here.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        toolbar.setTitle("Охлаждение");


        setupLayout = (LinearLayout) view.findViewById(R.id.coolingSetup);
        coolerImage = (ImageView) view.findViewById(R.id.cooler);
        messageView = (TextView) view.findViewById(R.id.msg);
        coolTimeView = (TextView) view.findViewById(R.id.coolTime);

        plusButton = (Button) view.findViewById(R.id.tplus);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onTempStep("T+");
            }
        });
        plusButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Each long press creates its own Timer, whose task runs on a background
                        // thread first after 100 ms and then every 200 ms, so holding for one more
                        // second after the long press sends five steps (at 100, 300, 500, 700 and
                        // 900 ms).
                        final Timer timer = new Timer();
                        // repeat the step while the button stays pressed
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The task polls isPressed instead of waiting for a release event;
                                // once the button is no longer pressed, the timer cancels itself
                                // and its thread ends.
                                if(plusButton.isPressed()){
                                    if(listener != null)  {
                                        // The listener and views belong to the UI thread, so the
                                        // step is posted to the main looper instead of being
                                        // called from the timer thread.
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // listener is checked on the timer thread and again
                                                // here, since a detach may come in between.
                                                if(listener != null) listener.onTempStep("T+");
                                            }
                                        });
                                    }
                                } else {
                                    timer.cancel();
                                }
                            }
                        }, 100, 200);
                        // Returning true consumes the long press, so no ordinary click, and no
                        // extra single step, follows when the finger lifts.
                        return true;
                    }
                }
        );
        minusButton = (Button) view.findViewById(R.id.tminus);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onTempStep("T-");
            }
        });
        // Same repeat logic as the plus button, sending "T-" instead.
        minusButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Timer timer = new Timer();
                        // repeat the step while the button stays pressed
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(minusButton.isPressed()){
                                    if(listener != null)  {
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(listener != null) listener.onTempStep("T-");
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
                }
        );
        return view;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // onAttach runs before onCreateView, so the host gets this reference while the public view
        // fields are still null.
        if (c instanceof CoolingFragment.OnCoolingActionListener) {
            listener = (CoolingFragment.OnCoolingActionListener) c;
            listener.onFragmentAttached(this);
        } else {
            // A host without the interface fails here at attach time, not later on a null
            // listener.
            throw new RuntimeException(c.toString()
                    + " must implement OnFragmentInteractionListener");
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



    /**
     * Implemented by the host activity; onTempStep receives "T+" or "T-", once per tap or per
     * timer tick.
     */
    public interface OnCoolingActionListener {
        void onTempStep(String direction);
        void onFragmentAttached(CoolingFragment fragment);
    }

}
