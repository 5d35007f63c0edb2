package com.jalrevex.math.module;

import com.zyt.common.util.Objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the favorite table, as DBHelper reads and writes it; identified by its question.
 */
public class FavoriteExam implements Serializable {
    /**
     * Fixed, so records serialized before compatible changes to this class still read back.
     */
    private static final long serialVersionUID = 1L;

    public long id;
    public String questionId;
    public String questionContent;
    public int category;
    public int subjectId;
    public String subjectName;
    public long favoriteTime;
    /**
     * Choice texts of the question; null when it has none.
     */
    public ArrayList<String> options;

    /**
     * Two records are the same favorite when they are for the same question, so a copy built
     * elsewhere finds the cached one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FavoriteExam)) {
            return false;
        }
        // Only questionId counts, so records that differ in every other field are still equal.
        return Objects.equals(questionId, ((FavoriteExam) o).questionId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: both rest on questionId alone.
        return Objects.hashCode(questionId);
    }
}
