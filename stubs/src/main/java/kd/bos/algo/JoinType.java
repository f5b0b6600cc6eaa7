// Stand-in for the platform's data set API, written for this project: the kinds of join.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
