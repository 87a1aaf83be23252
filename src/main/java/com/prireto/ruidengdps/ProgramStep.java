/*
 * Holds one program step as public mutable fields: set voltage, set current, delay and a command
 * word, plus measured and limit values. toString chooses its format from the first space-separated
 * word of command.
 */
package com.prireto.ruidengdps;

import java.util.Locale;

public class ProgramStep {
    public int stepIndex;

    public float voltageSet;
    public float currentSet;
    public int delay;
    public String command;

    public ProgramStep(){

    }

    /**
     * Fixes command to "SET", so toString shows the voltage, the current and the delay.
     */
    public ProgramStep(float voltage, float current,int del)
    {
        voltageSet=voltage;
        currentSet=current;
        delay=del;
        command="SET";
    }

    /**
     * Only command is set here; the numeric fields keep their zero defaults.
     */
    public ProgramStep(String cm)
    {
        command=cm;
    }

    @Override
    public String toString() {
        if (command!=null) {
            String []parts= command.split(" ");

            // Matching on parts[0] lets a command such as "GOTO 3" use the GOTO case, which prints
            // the whole command.
            switch (parts[0])
            {
                case "SET": {
                    return String.format(Locale.getDefault(), "%s uSet: %.2fV, iSet: %.2fA, delay: %ds", command, voltageSet, currentSet, delay);
                }
                case "OFF":
                {
                    return String.format(Locale.getDefault(), "%s", command);

                }
                case "ON":
                {
                  return String.format(Locale.getDefault(), "%s", command);

                }
                case "GOTO":
                {
                    return String.format(Locale.getDefault(), "%s", command);

                }

                default: {
                    // An unrecognized word gets a "--" prefix and the delay, e.g. "--WAIT, delay:
                    // 5s".
                    return String.format(Locale.getDefault(), "--%s, delay: %ds", command, delay);


                }

            }
        }else
        return String.format(Locale.getDefault(),"?? uSet: %.2fV, iSet: %.2fA, delay: %ds",voltageSet,currentSet,delay);


    }

    public float measuredVoltage;
    public float measuredCurrent;
    public float power;
    public float resistance;
    public int gotoStep;
    public int repeatCount;
    public boolean enabled;
    public boolean repeat;
    public int startVoltageLimit;
    public int startCurrentLimit;

    }
