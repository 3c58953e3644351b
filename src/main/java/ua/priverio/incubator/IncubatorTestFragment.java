/*
 * Builds a test screen whose ten switches each set or clear one bit of relayState and send the
 * whole mask to the listener. The start button resends the current mask, and the stop button sends
 * 0x4000. The listener is captured in onAttach only when the context implements TestListener, and
 * it is told about the fragment at once. It is dropped in onDetach, so every send first checks it
 * for null. Incoming ReadingPacket data is shown by showStatus, which checks seven radio buttons
 * from clear bits of outputFlags and prints five raw readings.
 */
package ua.priverio.incubator;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Test screen: toggles the incubator outputs and shows the raw sensor readings.
 * An attached context implementing {@link IncubatorTestFragment.TestListener}
 * receives the test commands.
 */
public class IncubatorTestFragment extends android.support.v4.app.Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set only when the attached context implements TestListener; it is null otherwise and after
     * onDetach.
     */
    private TestListener listener;
    public Button startButton;
    public Button stopButton;
    public RadioButton pengP45Radio;
    public RadioButton someKeyRadio;
    public RadioButton turn0KeyRadio;
    public RadioButton pengM45Radio;
    public RadioButton doorSensRadio;
    public RadioButton peng0Radio;
    public RadioButton ventSensEmuRadio;
    public TextView t2RefText;
    public TextView t2Text;
    public TextView ventAdcText;
    public TextView t1RefText;
    public TextView t1Text;
    public Switch heaterSwitch;
    public Switch connectLedSwitch;
    public Switch coolerSwitch;
    public Switch waterSwitch;
    public Switch rotate1Switch;
    public Switch alarmLedSwitch;
    public Switch ventSwitch;
    public Switch buzzerSwitch;
    public Switch rotate2Switch;
    public Switch doorLedSwitch;
    public LinearLayout testsLayout;
    /**
     * Mask of switch states in bits 0 to 9, one bit per switch as mapped in onCheckedChanged; it
     * starts at 0.
     */
    int relayState = 0;

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        // The toolbar becomes the activity's action bar, which requires the host to be an
        // AppCompatActivity; any other host makes the cast throw ClassCastException.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("Тест");
        testsLayout = (LinearLayout) view.findViewById(R.id.tests);
        startButton = (Button)view.findViewById(R.id.startTest);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the mask unchanged, so the device receives exactly what the switches have
                // already set.
                if(listener!=null)
                    listener.onTestCommand(relayState);
            }
        });
        stopButton = (Button)view.findViewById(R.id.stopTest);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0x4000 is bit 14, outside the bits 0 to 9 that the switches use.
                if(listener!=null)
                    listener.onTestCommand(0x4000);
            }
        });
        // The stop button is hidden at creation, so it cannot be clicked unless its visibility is
        // changed.
        stopButton.setVisibility(View.GONE);
        pengP45Radio = (RadioButton)view.findViewById(R.id.peng_p45);
        someKeyRadio = (RadioButton)view.findViewById(R.id.somekey);
        turn0KeyRadio = (RadioButton)view.findViewById(R.id.turn_0_key);
        pengM45Radio = (RadioButton)view.findViewById(R.id.peng_m45);
        doorSensRadio = (RadioButton)view.findViewById(R.id.door_sens);
        peng0Radio = (RadioButton)view.findViewById(R.id.peng_0);
        ventSensEmuRadio = (RadioButton)view.findViewById(R.id.vent_sens_emu);
        t2RefText = (TextView)view.findViewById(R.id.T2ref);
        t2Text = (TextView)view.findViewById(R.id.T2r);
        ventAdcText = (TextView)view.findViewById(R.id.vent_adc);
        t1RefText = (TextView)view.findViewById(R.id.T1ref);
        t1Text = (TextView)view.findViewById(R.id.T1r);
        heaterSwitch = (Switch)view.findViewById(R.id.heater);
        // The fragment itself handles every switch and tells them apart by reference in
        // onCheckedChanged.
        heaterSwitch.setOnCheckedChangeListener(this);
        connectLedSwitch = (Switch)view.findViewById(R.id.connect_led);
        connectLedSwitch.setOnCheckedChangeListener(this);
        coolerSwitch = (Switch)view.findViewById(R.id.cooler);
        coolerSwitch.setOnCheckedChangeListener(this);
        waterSwitch = (Switch)view.findViewById(R.id.water);
        waterSwitch.setOnCheckedChangeListener(this);
        rotate1Switch = (Switch)view.findViewById(R.id.rotate1);
        rotate1Switch.setOnCheckedChangeListener(this);
        alarmLedSwitch = (Switch)view.findViewById(R.id.alarm_led);
        alarmLedSwitch.setOnCheckedChangeListener(this);
        ventSwitch = (Switch)view.findViewById(R.id.vent);
        ventSwitch.setOnCheckedChangeListener(this);
        buzzerSwitch = (Switch)view.findViewById(R.id.buzzer);
        buzzerSwitch.setOnCheckedChangeListener(this);
        rotate2Switch = (Switch)view.findViewById(R.id.rotate2);
        rotate2Switch.setOnCheckedChangeListener(this);
        doorLedSwitch = (Switch)view.findViewById(R.id.door_led);
        doorLedSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TestListener) {
            listener = (TestListener) context;
            // Passes the fragment to the listener right away, giving it a reference on which it
            // can call showStatus.
            listener.onFragmentAttached(this);
        }
    }

    /**
     * Must run after onCreateView, because the views are null before that. Each radio is checked
     * when its bit is clear, so outputFlags 0x0041 leaves ventSensEmuRadio and pengP45Radio
     * unchecked and checks the other five.
     */
    public void showStatus(ReadingPacket packet)
    {
        this.ventSensEmuRadio.setChecked(
                (packet.outputFlags & 0x0001)==0
        );
        this.someKeyRadio.setChecked(
                (packet.outputFlags & 0x0002)==0
        );
        this.peng0Radio.setChecked(
                (packet.outputFlags & 0x0004)==0
        );
        this.turn0KeyRadio.setChecked(
                (packet.outputFlags & 0x0008)==0
        );
        this.doorSensRadio.setChecked(
                (packet.outputFlags & 0x0010)==0
        );
        this.pengM45Radio.setChecked(
                (packet.outputFlags & 0x0020)==0
        );
        this.pengP45Radio.setChecked(
                (packet.outputFlags & 0x0040)==0
        );
        this.t1RefText.setText("T1ref: "+packet.t1Ref);
        this.t1Text.setText("T1r: "+packet.t1);
        this.t2RefText.setText("T2ref: "+packet.t2Ref);
        this.t2Text.setText("T2r: "+packet.t2);
        this.ventAdcText.setText("vent_adc: "+packet.ventAdc);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch controls one bit of the relay state
        int num = 0;
        // Buttons are matched by reference, which gives bit 0 to the buzzer and bit 9 to rotate1.
        if(buttonView==buzzerSwitch) num = 0;
        if(buttonView==doorLedSwitch) num = 1;
        if(buttonView==waterSwitch) num = 2;
        if(buttonView==heaterSwitch) num = 3;
        if(buttonView==ventSwitch) num = 4;
        if(buttonView==coolerSwitch) num = 5;
        if(buttonView==alarmLedSwitch) num = 6;
        if(buttonView==connectLedSwitch) num = 7;
        if(buttonView==rotate2Switch) num = 8;
        if(buttonView==rotate1Switch) num = 9;
        if(isChecked){
            // Checking heaterSwitch (num 3) when relayState is 0x0001 gives 0x0009.
            relayState |= 1<<num;
        }
        else{
            // (1<<num)^0xfff is a 12-bit mask with only bit num cleared; for num 3 it is 0xFF7,
            // which turns 0x0009 back into 0x0001.
            relayState &= (1<<num)^0xfff;
        }
        // Every change sends the full mask, not just the bit that changed.
        if(listener!=null)
            listener.onTestCommand(relayState);
    }

    /**
     * Implemented by the host context: onFragmentAttached is called from onAttach, and
     * onTestCommand receives the full relay mask from the switches and buttons.
     */
    public interface TestListener {
        void onFragmentAttached(IncubatorTestFragment fragment);
        void onTestCommand(int relayState);
    }
}
