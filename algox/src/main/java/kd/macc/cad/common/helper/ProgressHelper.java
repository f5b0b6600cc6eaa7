package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Progress bars of long runs, kept by progress id while the run goes on, so the page that
 * started the run can poll them.
 */
public class ProgressHelper {

    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    /**
     * Static and concurrent, so a bar is shared by all threads of this JVM; nothing here removes
     * an entry, so it stays until overwritten.
     */
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>(16);

    /**
     * @return the progress of the id, or null when none was started
     */
    public static ProgressParamDto getProgressParam(String progressId) {
        return PROGRESS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
        PROGRESS.put(progressId, paramDto);
        // The unit follows the total with no space, for example "progress p1: calc 3/100%".
        logger.info("progress " + progressId + ": " + paramDto.getOpContent() + " " + paramDto.getComplete() + "/"
                + paramDto.getTotal() + paramDto.getUnit());
    }

    /**
     * Starts (or restarts) the progress at complete of total.
     */
    public static void setProgress(String progressId, String opContent, int complete, int total, String unit) {
        ProgressParamDto paramDto = new ProgressParamDto();
        paramDto.setOpContent(opContent);
        paramDto.setComplete(complete);
        paramDto.setTotal(total);
        paramDto.setUnit(unit);
        setProgressParam(progressId, paramDto);
    }

    /**
     * Moves the progress on by the given step (0 only changes the text), never past its total.
     */
    public static void setProgress(String progressId, String opContent, int step, String unit) {
        ProgressParamDto paramDto = PROGRESS.get(progressId);
        if (paramDto == null) {
            // An id with no bar yet starts one of total 100 with the step as its complete; that
            // first step is not capped.
            setProgress(progressId, opContent, step, 100, unit);
            return;
        }
        // The stored object is changed in place, so a caller holding it from getProgressParam sees
        // the new values.
        paramDto.setOpContent(opContent);
        // For example, complete 95 of 100 with a step of 10 becomes 100.
        paramDto.setComplete(Math.min(paramDto.getComplete() + step, paramDto.getTotal()));
        paramDto.setUnit(unit);
        setProgressParam(progressId, paramDto);
    }
}
