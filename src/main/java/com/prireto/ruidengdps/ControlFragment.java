/*
 * Builds and edits a program made of ProgramStep entries that is shown in a ListView. Lines typed
 * into the auto-complete field or pasted from the clipboard go through parseLine, which tokenizes
 * them with a Scanner, appends a step to the steps list and refreshes the adapter. The ListView's
 * IndexedArrayAdapter is built over the same steps list, so list edits are followed by
 * notifyDataSetChanged to keep the screen in step. The program is saved to and loaded from
 * SharedPreferences as JSON. loadSteps swaps in a new list object, while the adapter is given
 * whatever list steps holds when the view is created. selectStep, setEditMode and showLog do
 * nothing until the views are bound.
 */
package com.prireto.ruidengdps;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

import static app.strings.StringDecoder.decode;

public class ControlFragment extends Fragment {

    /**
     * The single program list: parseLine appends to it, the action mode removes from it, and
     * getSteps hands out this same object.
     */
    private ArrayList<ProgramStep> steps = new ArrayList<>();

    @BindView(R.id.teacher)
    AutoCompleteTextView autoCompleteTextView;

    @BindView(R.id.stepList)
    ListView stepList;

    @BindView(R.id.add)
    Button addButton;

    @BindView(R.id.textViewCommandInfo)
    TextView textViewCommandInfo;

    /**
     * Filled by setupCommandSuggestions and read both for the suggestion list and for the usage
     * text shown while typing.
     */
    private List<CommandInfo> commands = new ArrayList<>();

    private IndexedArrayAdapter stepAdapter;
    private OnStepClickListener stepClickListener;

    /**
     * Returns true only when a step was appended; every failure puts a message on the input field
     * and returns false without touching steps.
     */
    private boolean parseLine(String line) {
        // An empty line is not rejected here; it falls through to sc.next(), which throws, so the
        // method still returns false.
        if (line.isEmpty()) {
            autoCompleteTextView.setError(String.format(decode(20)));
        }

        // Text from the marker onward is dropped before tokenizing, so trailing notes on a line
        // are ignored.
        if (line.contains(decode(21))) {
            line = line.substring(0, line.indexOf(decode(22)));
        }

        Logger.logInfo(decode(23), decode(24) + line);

        Scanner sc = null;

        line = line.trim();
        sc = new Scanner(line);
        String cmd = null;

        try {
            cmd = sc.next();
        } catch (Exception e) {
            autoCompleteTextView.setError(String.format(decode(25), line));
            return false;
        }

        if (cmd == null) {
            autoCompleteTextView.setError(String.format(decode(34), line));
            return false;
        }

        try {
            boolean isError = false;
            if (cmd.equals(decode(26))) {
                // All three arguments are read before the constructor runs, so a line with a
                // missing or wrongly typed value adds nothing; for example "<cmd> 12.5 1.2 30"
                // gives ProgramStep(12.5f, 1.2f, 30).
                steps.add(new ProgramStep(sc.nextFloat(), sc.nextFloat(), sc.nextInt()));
            } else if (cmd.equals(decode(27))) {
                // These two commands store only the command word; any tokens after it are ignored.
                steps.add(new ProgramStep(cmd));
            } else if (cmd.equals(decode(28))) {
                steps.add(new ProgramStep(cmd));
            } else if (cmd.equals(decode(29))) {
                // The target is read first, so a missing or non-numeric one adds no step.
                sc.nextInt();
                steps.add(new ProgramStep(line));
            } else {
                autoCompleteTextView.setError(String.format(decode(30), cmd));
                isError = true;
            }

            if (isError) {
                return false;
            }

        } catch (InputMismatchException e) {
            autoCompleteTextView.setError(String.format(decode(31), line));
            return false;
        } catch (NoSuchElementException e) {
            autoCompleteTextView.setError(String.format(decode(32), line));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            autoCompleteTextView.setError(String.format(decode(33), line));
            return false;
        }

        // Reached only after a step was appended, so the list shows the new entry.
        stepAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Keying the map by command name collapses duplicate names; the suggestion order then follows
     * HashMap iteration, not the insertion order.
     */
    private void setupCommandSuggestions() {
        commands.add(new CommandInfo(decode(4), decode(5), decode(6)));
        commands.add(new CommandInfo(decode(7), decode(8), decode(9)));
        commands.add(new CommandInfo(decode(10), decode(11), decode(12)));
        commands.add(new CommandInfo(decode(13), decode(14), decode(15)));

        Map<String, String> mapCmd = new HashMap<>();

        for (CommandInfo info : commands) {
            mapCmd.put(info.getCommand(), info.getCommand());
        }

        ArrayList<String> list = new ArrayList<String>(mapCmd.values());
        ArrayAdapter<String> adapterCmd = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list);

        autoCompleteTextView.setAdapter(adapterCmd);
        // Suggestions appear after a single typed character.
        autoCompleteTextView.setThreshold(1);
    }

    public void pasteFromClipboard() {
        ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(decode(17));

        // A clip whose first item holds no text (a link or an intent) counts as empty.
        if (!cmb.hasPrimaryClip() || cmb.getPrimaryClip().getItemAt(0).getText() == null) {
            Toast.makeText(getContext(), decode(18), Toast.LENGTH_SHORT).show();
        } else {
            String text = cmb.getPrimaryClip().getItemAt(0).getText().toString();

            // Import replaces the whole program. If a line fails, import stops there: earlier
            // lines stay as steps and the failing line stays in the field with its error.
            steps.clear();

            Scanner lines = new Scanner(text);

            while (lines.hasNextLine()) {
                String lineCode = lines.nextLine();
                // Putting each line into the field makes parseLine's error marker show against the
                // line being parsed.
                autoCompleteTextView.setText(lineCode);

                if (!parseLine(lineCode)) {
                    return;
                }
            }

            // Also needed when the clip's text holds no lines: steps were cleared but parseLine
            // never ran to refresh the list.
            stepAdapter.notifyDataSetChanged();

            Toast.makeText(getContext(), decode(19), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Silently ignored before the view is bound.
     */
    public void selectStep(int index) {
        if (stepList != null) {
            stepList.setItemChecked(index, true);
        }
    }

    /**
     * Brings the program log up to date and scrolls it to its latest step. Does nothing before
     * the view is created.
     */
    public void showLog() {
        if (stepList != null) {
            stepAdapter.notifyDataSetChanged();
            stepList.setSelection(steps.size() - 1);
        }
    }

    /**
     * Serializes the whole list with Gson; apply() writes asynchronously.
     */
    public void saveSteps(SharedPreferences preferences) {
        String jsonTasks = new Gson().toJson(steps);

        SharedPreferences.Editor sharedEditor = preferences.edit();
        sharedEditor.putString(decode(35), jsonTasks);
        sharedEditor.apply();
    }

    public void setStepClickListener(OnStepClickListener stepClickListener) {
        this.stepClickListener = stepClickListener;
    }

    /**
     * Edit mode switches to single choice so a tap marks one step, and blocks adding. Otherwise
     * multiple-modal choice brings back the delete action mode.
     */
    public void setEditMode(boolean isEnabled) {
        if (stepList != null) {
            stepList.setChoiceMode((isEnabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE_MODAL));
            addButton.setEnabled(!isEnabled);
            autoCompleteTextView.setEnabled(!isEnabled);
        }
    }

    public ArrayList<ProgramStep> getSteps() {
        return steps;
    }

    public void loadSteps(SharedPreferences preferences) {
        Gson gson = new Gson();

        // When the key is absent, the decoded default string is parsed instead.
        String jsonPreferences = preferences.getString(decode(37), decode(36));
        ArrayList<ProgramStep> list = gson.fromJson(jsonPreferences, new TypeToken<ArrayList<ProgramStep>>() {
        }.getType());

        // The field now points to a new list object; an adapter built earlier was given the
        // previous object.
        steps = list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control, null);
        // Fills the @BindView fields; they stay null until this runs, which is why the public
        // methods check stepList.
        ButterKnife.bind(this, view);

        // Set before the TextWatcher is attached, so this starting text does not update the
        // command info.
        autoCompleteTextView.setText(decode(16));
        setupCommandSuggestions();

        stepAdapter = new IndexedArrayAdapter(getContext(), R.layout.item_program, steps);

        stepList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        stepList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Positions line up with steps because the adapter is built over that list.
                if (stepClickListener != null) {
                    stepClickListener.onStepClick(index, steps.get(index));
                }
            }
        });

        stepList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int checkedItemCount = stepList.getCheckedItemCount();

                // One checked item takes the singular text; otherwise the count goes between the
                // two decoded parts.
                mode.setSubtitle(checkedItemCount == 1 ? decode(0) : (decode(1) + checkedItemCount + decode(2)));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getActivity().getMenuInflater().inflate(R.menu.remove_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.deletetask:
                        SparseBooleanArray selected = stepList.getCheckedItemPositions();

                        // Removing from the highest position down keeps the positions still to be
                        // checked valid. With 1 and 3 of 5 checked, 3 goes first, then 1. Going
                        // forward, removing 1 would shift the old 3 to index 2.
                        for (int i = stepList.getCount() - 1; i >= 0; --i) {
                            if (selected.get(i)) {
                                steps.remove(i);
                            }
                        }

                        // Checked positions refer to the old layout, so they are cleared.
                        stepList.clearChoices();
                        break;
                    case R.id.removeall:
                        steps.clear();
                        break;

                    default:
                        // Unknown items are reported as handled, but the list is not refreshed and
                        // the mode stays open.
                        return true;
                }

                stepAdapter.notifyDataSetChanged();
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        stepList.setAdapter(stepAdapter);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String line = autoCompleteTextView.getText().toString();
                // The result is not used; a failure shows as an error on the field.
                parseLine(line);
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every command is tested by substring, so when several match, the last one in
                // commands sets the text. With no match, the previous info text stays.
                for (CommandInfo ci : commands) {
                    if (autoCompleteTextView.getText().toString().contains(ci.getCommand())) {
                        textViewCommandInfo.setText(String.format(decode(3),
                                ci.getCommand(), ci.getUsage(), ci.getDescription()));
                    }
                }
            }
        });
        return view;
    }

    /**
     * Called with the list position and the step at that position.
     */
    public interface OnStepClickListener {
        void onStepClick(int stepIndex, ProgramStep step);
    }
}
