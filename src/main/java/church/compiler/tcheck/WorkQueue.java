package church.compiler.tcheck;

import church.compiler.util.LogManager;
import church.compiler.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WorkQueue {
    private static final Logger LOG = LogManager.getLogger(WorkQueue.class);

    private final List<Job> workQueue = new ArrayList<>();

    private void processWorkQueue() {

        if (!workQueue.isEmpty()) {

            // Passes repeat only while the previous pass finished at least one job. Each such pass
            // shrinks the queue, so the loop always terminates.
            for (boolean worked=true;worked;) {
                worked = false;

                // Failed jobs are re-added to workQueue during the pass, so the pass iterates over
                // a snapshot.
                List<Job> temp = new ArrayList<>(workQueue);
                workQueue.clear();

                // Try to execute each job in the work queue.  If it succeeds,
                // note that we've made progress.
                for (Job job : temp) {
                    if (!job.perform()) {
                        workQueue.add(job);
                    } else {
                        // We made progress, so another pass over the queue
                        // should be performed.
                        worked = true;
                    }
                }
            }

            // Jobs left here made no progress in a full pass.
            if (!workQueue.isEmpty()) {
                LOG.error("Failed to assign types.");
            }
        }

    }

    /**
     * A pending job.
     */
    public interface Job {
        /**
         * Performs the given job.  Returns true if the job is finished, or false if the job has more work to do.
         * @return true if the job is finished, or false if the job has more work to do
         */
        boolean perform();
    }

}
