/*
 * Creates a fixed pool of five worker threads for each instance and keeps it in a private field.
 */
package com.sytenia.bonedict.patient.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TakeOrSaveExceciseValueUtil {

    private ExecutorService mExecutor;


    public TakeOrSaveExceciseValueUtil() {
        mExecutor = Executors.newFixedThreadPool(5);
    }

}
