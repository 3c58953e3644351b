/*
 * Builds a settings screen whose values are edited in text fields and forwarded to the host
 * activity through SettingsCallback. onAttach requires the host to implement the callback and
 * hands it this fragment through register. onCreateView then inflates the views and wires each of
 * the eleven text fields to send its parsed number, tagged with a fixed numeric code, through
 * setValue; it also wires buttons to readMemory and writeMemory. Eight checkboxes and setupEdit
 * mirror each other as bits of one integer, while a separate group of switches stores booleans in
 * the application's shared preferences instead of using the callback. The two temperature offset
 * fields are gated by a PIN dialog.
 */
package ua.priverio.incubator;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

/**
 * Must be hosted by an activity that both extends AppCompatActivity, because of the toolbar cast,
 * and implements SettingsCallback, because of the check in onAttach.
 */
public class SettingsFragment extends android.support.v4.app.Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Set in onAttach and cleared in onDetach; every handler checks it for null, so edits or
     * clicks arriving while detached are dropped rather than crashing.
     */
    private SettingsCallback listener;


    /**
     * Public, so the host that receives this fragment through register can reach them. Calling
     * setText on any of them fires its TextWatcher as well, so a value written in by code is sent
     * straight back through setValue.
     */
    public EditText offsetT1Edit, offsetT2Edit, offsetHumEdit,
    deltaTEdit, realDeltaHumEdit, deltaHumEdit, alarmTempMinEdit,
    alarmTempMaxEdit, alarmHumMinEdit, alarmHumMaxEdit, setupEdit;

    /**
     * The number in each name is the bit value it controls inside the integer held by setupEdit;
     * for example, setup8Check toggles the value 8.
     */
    public CheckBox setup1Check, setup2Check, setup4Check, setup8Check,
    setup16Check, setup32Check, setup64Check, setup128Check;

    /**
     * Stored only in the application's preferences under the keys s_100, s_graph, s_autostart and
     * s_screenon; they never reach the callback.
     */
    Switch s100Switch,
    graphSwitch,
    screenOnSwitch,
    autostartSwitch;

    ToggleButton tempToggle;

    /**
     * Holds the last PIN typed into the dialog for the life of this fragment instance; it starts
     * empty, so the first focus on an offset field always opens the dialog.
     */
    String pinCode = "";
    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle("Настройки");

        // Both are final so the anonymous click listeners below can use them; calLayout is shown
        // by the calibration button and hidden by the close button.
        final LinearLayout settLayout = (LinearLayout) view.findViewById(R.id.settings);
        final LinearLayout calLayout = (LinearLayout) view.findViewById(R.id.calibrate);

        Button memReadButton = (Button) view.findViewById(R.id.memRead);
        Log.d("sett", "onCreateView: "+memReadButton);
        memReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forwards the request; this fragment does nothing with the result itself.
                if(listener!=null)  listener.readMemory();
            }
        });
        Button memWriteButton = (Button) view.findViewById(R.id.memWrite);
        memWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)  listener.writeMemory();
            }
        });
        Button memCloseButton = (Button) view.findViewById(R.id.memClose);
        memCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel first, then dismisses the soft keyboard using the window token
                // of whichever view holds focus; with nothing focused there is no token to use, so
                // that step is skipped.
                calLayout.setVisibility(View.GONE);
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });

        offsetT1Edit = (EditText)view.findViewById(R.id.offset_t1);
        // Gaining focus opens the PIN dialog; if the PIN is wrong or the dialog is cancelled,
        // focus is cleared again, and the next tap reopens the dialog.
        offsetT1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPinDialog();
                }
            }
        });
        offsetT1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher fires on every keystroke, so partial input goes through the parser.
                // Typing "-1.5" sends nothing at "-", which throws NumberFormatException and is
                // swallowed, then sends -1.0 at "-1", -1.0 at "-1." and -1.5 at the end. An
                // emptied field sends nothing.
                try {
                    if(listener!=null) listener.setValue(4, Float.parseFloat(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        offsetT2Edit = (EditText)view.findViewById(R.id.offset_t2);
        offsetT2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showPinDialog();
                }
            }
        });
        offsetT2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same pattern as the first offset field, sent under a different code.
                    if(listener!=null) listener.setValue(5, Float.parseFloat(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        offsetHumEdit = (EditText)view.findViewById(R.id.offset_hum);
        offsetHumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Unlike the two fields above, this one has no focus listener, so it opens no
                    // PIN dialog.
                    if(listener!=null) listener.setValue(6, Float.parseFloat(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deltaTEdit = (EditText)view.findViewById(R.id.delta_t);
        deltaTEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(listener!=null) listener.setValue(7, Float.parseFloat(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        realDeltaHumEdit = (EditText)view.findViewById(R.id.real_delta_hum);
        realDeltaHumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Parsed with Integer.parseInt, so "2.5" fails and sends nothing; a whole
                    // number such as 30 is widened to 30.0 for setValue's float parameter.
                    if(listener!=null) listener.setValue(25, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deltaHumEdit = (EditText)view.findViewById(R.id.delta_hum);
        deltaHumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same whole-number rule as the field above; only integer text is forwarded.
                    if(listener!=null) listener.setValue(20, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alarmTempMinEdit = (EditText)view.findViewById(R.id.alarm_temp_min);
        alarmTempMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Whole-number alarm limit; non-integer text is caught and dropped.
                    if(listener!=null) listener.setValue(21, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alarmTempMaxEdit = (EditText)view.findViewById(R.id.alarm_temp_max);
        alarmTempMaxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The min and max fields are sent independently; nothing here checks that min
                    // stays below max.
                    if(listener!=null) listener.setValue(22, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alarmHumMinEdit = (EditText)view.findViewById(R.id.alarm_hum_min);
        alarmHumMinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(listener!=null) listener.setValue(23, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alarmHumMaxEdit = (EditText)view.findViewById(R.id.alarm_hum_max);
        alarmHumMaxEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(listener!=null) listener.setValue(24, Integer.parseInt(s.toString()));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setupEdit = (EditText)view.findViewById(R.id.setup);
        setupEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Parsed as a float, while the checkbox handlers parse the same text with
                    // Integer.parseInt. The text "6" sends 6.0 here; text such as "6.0" would
                    // still send 6.0 here, but the checkbox handlers would fail to parse it and
                    // start from 0.
                    float val = Float.parseFloat(s.toString());
                    if(listener!=null) listener.setValue(9, val);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button calButton = (Button) view.findViewById(R.id.gocalib);
        calButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calLayout.setVisibility(View.VISIBLE);
                // Asks the device for its values only while setupEdit is still empty, so reopening
                // the panel after values have arrived does not trigger another read.
                if(setupEdit.getText().length()==0 && listener != null){
                    listener.readMemory();
                }
            }
        });
        setup1Check = (CheckBox) view.findViewById(R.id.setup1);
        setup1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts from 0 when setupEdit is empty or not an integer, so the first checkbox
                // touched on an empty field produces just its own bit.
                int tmp = 0;
                try{
                    tmp=Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Worked case: with "5" in the field, checking gives 5|1 = 5 and unchecking gives
                // 5 & 0xFFFE = 4. The mask is the bit XOR 0xFFFF, which keeps every other bit
                // below 16.
                if(isChecked)tmp|=1;
                else tmp&=(1^0xffff);
                // Writing the text fires the setupEdit watcher, which sends the new integer
                // through setValue. A checkbox tick therefore reaches the callback by that path
                // alone.
                setupEdit.setText(tmp+"");
            }
        });
        setup2Check = (CheckBox) view.findViewById(R.id.setup2);
        setup2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 2: with "7" in the field, unchecking gives 7 & 0xFFFD = 5.
                if(isChecked)tmp|=2;
                else tmp&=(2^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup4Check = (CheckBox) view.findViewById(R.id.setup4);
        setup4Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 4, using the same read-modify-write on setupEdit as the checkboxes above.
                if(isChecked)tmp|=4;
                else tmp&=(4^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup8Check = (CheckBox) view.findViewById(R.id.setup8);
        setup8Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 8: with "3" in the field, checking gives 3|8 = 11.
                if(isChecked)tmp|=8;
                else tmp&=(8^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup16Check = (CheckBox) view.findViewById(R.id.setup16);
        setup16Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 16, same pattern; each handler re-reads the field, so the checkboxes never
                // overwrite each other's bits.
                if(isChecked)tmp|=16;
                else tmp&=(16^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup32Check = (CheckBox) view.findViewById(R.id.setup32);
        setup32Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 32, same pattern.
                if(isChecked)tmp|=32;
                else tmp&=(32^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup64Check = (CheckBox) view.findViewById(R.id.setup64);
        setup64Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 64, same pattern.
                if(isChecked)tmp|=64;
                else tmp&=(64^0xffff);
                setupEdit.setText(tmp+"");
            }
        });
        setup128Check = (CheckBox) view.findViewById(R.id.setup128);
        setup128Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmp = 0;
                try{
                    tmp = Integer.parseInt(setupEdit.getText().toString());
                }
                catch (Exception e){}
                // Bit 128, the highest bit mirrored by a checkbox; bits above it in the field are
                // left as they are by the OR and kept by the mask up to bit 15.
                if(isChecked)tmp|=128;
                else tmp&=(128^0xffff);
                setupEdit.setText(tmp+"");
            }
        });

        s100Switch = (Switch) view.findViewById(R.id.s_100);
        // The stored state is applied before the listener is attached, so loading it does not
        // write the same value back to preferences. The default is false when the key is missing.
        s100Switch.setChecked(((MyApplication)getActivity().getApplicationContext()).preferences.getBoolean("s_100", false));
        s100Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)getActivity().getApplicationContext()).editor.putBoolean("s_100", isChecked);
                ((MyApplication)getActivity().getApplicationContext()).editor.commit();

            }
        });
        graphSwitch  = (Switch) view.findViewById(R.id.s_graph);
        // This is the only switch whose default is true when the key has never been stored.
        graphSwitch .setChecked(((MyApplication)getActivity().getApplicationContext()).preferences.getBoolean("s_graph", true));
        graphSwitch .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)getActivity().getApplicationContext()).editor.putBoolean("s_graph", isChecked);
                ((MyApplication)getActivity().getApplicationContext()).editor.commit();

            }
        });
        tempToggle  = (ToggleButton) view.findViewById(R.id.s_temp);
        // A ToggleButton rather than a Switch, but it is stored the same way under s_temp.
        tempToggle.setChecked(((MyApplication)getActivity().getApplicationContext()).preferences.getBoolean("s_temp", false));
        tempToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)getActivity().getApplicationContext()).editor.putBoolean("s_temp", isChecked);
                ((MyApplication)getActivity().getApplicationContext()).editor.commit();

            }
        });
        autostartSwitch  = (Switch) view.findViewById(R.id.s_autostart);
        // Only saved here; this fragment does nothing else with the autostart flag.
        autostartSwitch .setChecked(((MyApplication)getActivity().getApplicationContext()).preferences.getBoolean("s_autostart", false));
        autostartSwitch .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)getActivity().getApplicationContext()).editor.putBoolean("s_autostart", isChecked);
                ((MyApplication)getActivity().getApplicationContext()).editor.commit();

            }
        });
        screenOnSwitch  = (Switch) view.findViewById(R.id.s_screenon);
        // Restoring the stored state does not set the window flag, because the listener is
        // attached afterwards; the flag changes only when the switch is toggled.
        screenOnSwitch .setChecked(((MyApplication)getActivity().getApplicationContext()).preferences.getBoolean("s_screenon", false));
        screenOnSwitch .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MyApplication)getActivity().getApplicationContext()).editor.putBoolean("s_screenon", isChecked);
                ((MyApplication)getActivity().getApplicationContext()).editor.commit();
                // Applies the keep-screen-on flag to the host activity's window immediately, in
                // addition to saving the preference.
                if(isChecked) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
        });
        return view;
    }

    /**
     * Runs before onCreateView, so the host can store this fragment before any view exists. A host
     * that does not implement SettingsCallback makes the attach fail with RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsCallback) {
            listener = (SettingsCallback) context;
            // At this point every view field is still null; the host must not touch them until the
            // view has been inflated.
            listener.register(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference so handlers stop forwarding once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * setValue carries a numeric code chosen by each field together with its parsed value;
     * register gives the host this fragment; readMemory and writeMemory are sent from the buttons.
     */
    public interface SettingsCallback{
        public void setValue(int what, float val);
        public void register(SettingsFragment set);
        public void readMemory();
        public void writeMemory();
    }

    /**
     * Sets the checkboxes from the integer in setupEdit. Throws NumberFormatException if the text
     * is empty or not an integer, so it should be called after a value has been written there.
     * With "6", setup2 and setup4 end up checked and the rest unchecked. Each checkbox whose state
     * actually changes fires its own listener, which rewrites setupEdit with the same number and
     * sends it through setValue again.
     */
    public void updateCheckboxes(){
        int tmp = Integer.parseInt(setupEdit.getText().toString());
        setup1Check.setChecked( (tmp & 1 ) > 0);
        setup2Check.setChecked( (tmp & 2 ) > 0);
        setup4Check.setChecked( (tmp & 4 ) > 0);
        setup8Check.setChecked( (tmp & 8 ) > 0);
        setup16Check.setChecked( (tmp & 16 ) > 0);
        setup32Check.setChecked((tmp & 32) > 0);
        setup64Check.setChecked((tmp & 64) > 0);
        setup128Check.setChecked((tmp & 128) > 0);
    }

    /**
     * Returns at once, without a dialog, once the correct PIN has been entered. Otherwise it
     * builds a dialog that stores the typed PIN, or clears focus from both offset fields.
     */
    public void showPinDialog() {
        if(pinCode.equals("7777")) return;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle("Введите PIN код");
        final EditText input = new EditText(getContext());
        // Combining these two flags makes the entry masked like a password.
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whatever is typed is kept, right or wrong; only a wrong entry removes focus,
                // sending the user back to tap the field again.
                pinCode = input.getText().toString();
                if(!pinCode.equals("7777")){
                    offsetT1Edit.clearFocus();
                    offsetT2Edit.clearFocus();
                }

            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() also invokes the cancel listener below, so focus is cleared twice on
                // this path, which does no harm.
                dialog.cancel();
                offsetT1Edit.clearFocus();
                offsetT2Edit.clearFocus();
            }
        });
        // The back key and a tap outside cancel the dialog without a button; focus drops as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                offsetT1Edit.clearFocus();
                offsetT2Edit.clearFocus();
            }
        });
        // show() does not block; the offset field keeps focus, and can still receive input, until
        // a button or cancel clears it.
        builder.show();
    }
}
