/*
 * Holds one question-search result as plain fields, filled through setters and read back only
 * through getID, getVipLevel and getSubjectID in the code here. Because the whole object goes
 * through Java serialization, every referenced value must be serializable too, including the map
 * and list instances handed to the setters.
 */
package com.jalrevex.math.module;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A question with its answer from the question-search API; cached on disk by serialization.
 */
public class ExamEntry implements Serializable {
    /**
     * The stream stores this number, and reading back an entry written with a different value
     * fails with InvalidClassException, so changing it makes previously cached entries unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Capitalised as it stands; getID and setID are its accessors.
     */
    private String ID;
    private String content;
    private String method;
    private String analysis;
    private String discuss;
    private double degree;
    private int cate;
    private String label;
    private int vipLevel;
    private int subjectID;
    private int seq;
    private double score;
    private String cateName;
    private String teacher;
    /**
     * Written into the serialized form as whatever Map instance the setter received, so a
     * non-serializable implementation makes writing the entry fail with NotSerializableException.
     */
    private Map<String, String> pointsMap;
    private Map<String, String> topicsMap;
    /**
     * Same as the maps: the List instance is serialized as given, and the caller's list is stored,
     * not copied.
     */
    private List<String> options;
    private List<String> answers;
    private String star;
    private int point;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public void setDiscuss(String discuss) {
        this.discuss = discuss;
    }

    public void setDegree(double degree) {
        this.degree = degree;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getSubjectID() {
        return subjectID;
    }

    public void setSubjectID(int subjectID) {
        this.subjectID = subjectID;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public void setPointsMap(Map<String, String> pointsMap) {
        this.pointsMap = pointsMap;
    }

    public void setTopicsMap(Map<String, String> topicsMap) {
        this.topicsMap = topicsMap;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public void setStar(String star) {
        this.star = star;
    }

    public void setPoint(int point) {
        this.point = point;
    }
}
