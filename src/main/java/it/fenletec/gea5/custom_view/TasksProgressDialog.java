/*
 * Shows a non-cancelable dialog that runs a list of tasks through a TasksHandler and reflects each
 * status change in a list and a "started/total" counter. onCreateView builds the views and an
 * adapter over the task list. onViewCreated starts the handler with this fragment as listener, and
 * notifyTaskChanged then updates the counter, scroll position, confirm button and rows as statuses
 * arrive. The confirm button dismisses the dialog, and tapping a finished row opens its success,
 * error or warning message. An expired-credentials status instead deletes all stored Dispositivo
 * rows and opens the activation screen.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Delete;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.rest.TasksHandler;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.PartialStatus;
import it.fenletec.gea5.rest.tasks.status.StartedStatus;
import it.fenletec.gea5.rest.tasks.status.Status;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.UnauthenticatedStatus;
import it.fenletec.gea5.rest.tasks.status.WarningStatus;

import java.util.ArrayList;
import java.util.List;

public class TasksProgressDialog extends DialogFragment implements TasksHandler.TasksHandlerListener, AdapterView.OnItemClickListener {

    /**
     * May stay null; every read goes through getTasks, which substitutes an empty list, so the
     * counter then reads 0/0.
     */
    private List<BaseTask> tasks;
    private DialogInterface.OnDismissListener onDismissListener;

    private TextView stepTextView;
    private ListView tasksListView;
    private Button confirmButton;
    /**
     * Counts StartedStatus notifications; it drives the step counter and the scroll target, and is
     * compared with the task count to decide when the confirm button turns on.
     */
    private int startedTasks;
    private TasksListAdapter adapter;

    private View.OnClickListener confirmButtonClickListener = (v) -> TasksProgressDialog.this.dismiss();

    /**
     * Returns a fresh empty list when no tasks were set, so callers never get null.
     */
    private List<BaseTask> getTasks() {
        return tasks != null ? tasks : new ArrayList<>();
    }

    /**
     * Needs to be called before the view is created, because the adapter and the handler both take
     * the list at that point.
     */
    public void setTasks(List<BaseTask> tasks) {
        this.tasks = tasks;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so it is closed through the
        // confirm button.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.tasks_progress_dialog, container);

        stepTextView = (TextView)rootView.findViewById(R.id.stepTextView);
        // Before any task starts this shows "0/N", where N is the task count.
        updateStepText();

        tasksListView = (ListView)rootView.findViewById(R.id.tasksListView);
        tasksListView.setOnItemClickListener(this);

        adapter = new TasksListAdapter(getContext(), R.layout.tasks_list_item, getTasks());
        tasksListView.setAdapter(adapter);

        confirmButton = (Button)rootView.findViewById(R.id.confitmButton);
        confirmButton.setOnClickListener(confirmButtonClickListener);

        // With no tasks, no status ever arrives to enable the button, so it is enabled here.
        if(adapter.isEmpty())
            confirmButton.setEnabled(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UtilityHelper.LogStep(getContext(), "GEA_STEP", "APERTURA_TRASMISSIONE");

        // Starting here, after onCreateView, ensures tasksListView and adapter exist when the
        // first notification uses them.
        new TasksHandler(getTasks(), this).start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Forwards the dismissal to the caller's listener after the fragment's own handling.
        if(onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }

    private void updateStepText() {
         stepTextView.setText(String.format("%d/%d", startedTasks, getTasks().size()));
    }

    @Override
    public void notifyTaskChanged(BaseTask baseTask, Status newStatus) {

        // Expired credentials bypass the normal path, so the counter, the button and the rows are
        // not updated for this notification.
        if(newStatus instanceof UnauthenticatedStatus) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage("Le tue credenziali sono scadute. Procedi nuovamente al login.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // Clears every stored Dispositivo row before returning to
                        // ActivationActivity; FLAG_ACTIVITY_CLEAR_TOP finishes any activities
                        // above an existing instance of it.
                        new Delete()
                                .from(Dispositivo.class)
                                .execute();

                        dialog.dismiss();

                        Intent intent = new Intent(getContext(), ActivationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    })
                    .show();

            return;
        }

        if(newStatus instanceof StartedStatus) {
            // Each start advances by one: with 3 tasks, the second start shows "2/3" and scrolls
            // to position 1, which is the started task's row when tasks start in list order.
            startedTasks++;

            updateStepText();
            tasksListView.smoothScrollToPosition(startedTasks - 1);
        }

        // The button turns on only when a CompletedStatus arrives after all tasks have started,
        // for example with 3 tasks once the counter is 3; a completion reported earlier leaves it
        // unchanged.
        if(newStatus instanceof CompletedStatus && startedTasks == getTasks().size()) {
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(Color.parseColor("#80CBC4"));
        }

        // Rebinds the visible rows so the changed task's progress bar shows its new status.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter displays.
        BaseTask task = getTasks().get(position);

        // A success report opens only when it carries a non-empty message, while failures and
        // warnings always open their message.
        if(task.getStatus() instanceof SuccessfulStatus && !JavaHelper.isNullOrEmpty(((SuccessfulStatus)task.getStatus()).getMessage())) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Report operazione")
                    .setMessage(((SuccessfulStatus)task.getStatus()).getMessage())
                    .show();
        }

        if(task.getStatus() instanceof FailedStatus) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Report di errore")
                    .setMessage(((FailedStatus) task.getStatus()).getErrorMessage())
                    .show();
        }

        if(task.getStatus() instanceof WarningStatus) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Report di warning")
                    .setMessage(((WarningStatus) task.getStatus()).getWarningMessage())
                    .show();
        }
    }

    /**
     * Maps each task's type to an arrow or delete icon and its status to the progress bar's tint,
     * mode and fill.
     */
    private static class TasksListAdapter extends ArrayAdapter<BaseTask> {

        public TasksListAdapter(Context context, int resource, List<BaseTask> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates a row and caches its child views once; recycled rows get their holder back
            // from the tag.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.tasks_list_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.arrowImageView = (ImageView)convertView.findViewById(R.id.arrowImageView);
                viewHolder.labelTextView = (TextView)convertView.findViewById(R.id.labelTextView);
                viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            BaseTask task = getItem(position);

            viewHolder.labelTextView.setText(task.getLabel());

            if(task.getType() == BaseTask.TaskType.DOWNLOAD)
                viewHolder.arrowImageView.setImageResource(R.drawable.icon_arrow_down);
            else if(task.getType() == BaseTask.TaskType.UPLOAD)
                viewHolder.arrowImageView.setImageResource(R.drawable.icon_arrow_up);
            else if(task.getType() == BaseTask.TaskType.DELETE)
                viewHolder.arrowImageView.setImageResource(R.drawable.ic_delete_white_24dp);

            // Tasks that have no status yet hide the bar entirely.
            viewHolder.progressBar.setVisibility(task.getStatus() != null ? View.VISIBLE : View.GONE);

            // A started task has no step count yet, so the bar spins indeterminately in white.
            if(task.getStatus() instanceof StartedStatus) {
                DrawableCompat.setTint(
                        viewHolder.progressBar.getProgressDrawable(),
                        Color.WHITE);

                viewHolder.progressBar.setIndeterminate(true);
            }

            if(task.getStatus() instanceof PartialStatus) {
                DrawableCompat.setTint(
                        viewHolder.progressBar.getProgressDrawable(),
                        Color.WHITE);

                viewHolder.progressBar.setIndeterminate(false);
                // The fill follows the reported steps, for example current step 2 of 5 total fills
                // 40% of the bar.
                viewHolder.progressBar.setMax(((PartialStatus)task.getStatus()).getTotalSteps());
                viewHolder.progressBar.setProgress(((PartialStatus)task.getStatus()).getCurrentStep());
            }

            if(task.getStatus() instanceof SuccessfulStatus) {
                DrawableCompat.setTint(
                        viewHolder.progressBar.getProgressDrawable(),
                        Color.GREEN);

                viewHolder.progressBar.setIndeterminate(false);
                // Terminal states fill the bar completely, 1 of 1, and only the tint tells the
                // outcome: green for success, red for failure, yellow for warning.
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            if(task.getStatus() instanceof FailedStatus) {
                DrawableCompat.setTint(
                        viewHolder.progressBar.getProgressDrawable(),
                        Color.RED);

                viewHolder.progressBar.setIndeterminate(false);
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            if(task.getStatus() instanceof WarningStatus) {
                DrawableCompat.setTint(
                        viewHolder.progressBar.getProgressDrawable(),
                        Color.YELLOW);

                viewHolder.progressBar.setIndeterminate(false);
                viewHolder.progressBar.setMax(1);
                viewHolder.progressBar.setProgress(1);
            }

            return convertView;
        }

        /**
         * Keeps a row's child views so findViewById runs once per inflated row rather than on
         * every bind.
         */
        private static class ViewHolder {
            private ImageView arrowImageView;
            private TextView labelTextView;
            private ProgressBar progressBar;
        }
    }
}
