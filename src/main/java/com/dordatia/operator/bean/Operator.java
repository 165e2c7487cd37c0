package com.dordatia.operator.bean;

/** The operator session object MyApplication creates; callers read no fields yet. */
public class Operator {
}
