/*
 * Two-way map between a blood type code from 0 to 8 and its label, kept in step by refresh
 * whenever either side is set through a constructor or setter. Codes 1 to 4 are O+, A+, B+ and
 * AB+, codes 5 to 8 the same groups negative, and 0 means every type.
 */
package com.fenvetra.lifeline.object;

import java.util.ArrayList;
import java.util.List;

public class BloodType
{
    private int mBloodType;
    /**
     * Public, so writing it directly skips refresh and leaves mBloodType unmatched.
     */
    public String mBloodTypeString;

    public BloodType(int bloodType)
    {
        mBloodType = bloodType;
        refresh(true);
    }

    public BloodType(long bloodType)
    {
        // The cast keeps only the low 32 bits of the long.
        mBloodType = (int) bloodType;
        refresh(true);
    }

    public BloodType(String bloodType)
    {
        // An unknown label keeps mBloodType at its default 0, which reads back as the all-types
        // code while the label stays as given; a null label throws NullPointerException in
        // refresh.
        mBloodTypeString = bloodType;
        refresh(false);

    }

    public String getBloodTypeString()
    {
        return mBloodTypeString;
    }

    public int getBloodType()
    {
        return mBloodType;
    }

    public void setBloodType(int bloodType)
    {
        mBloodType = bloodType;
        refresh(true);
    }

    public void setBloodString(String bloodType)
    {
        mBloodTypeString = bloodType;
        refresh(false);
    }

    /**
     * With refreshString true, derives the label from the code; otherwise the code from the label.
     * An unknown value on the source side leaves the target unchanged, so code 9 keeps the old
     * label, or null in a new object.
     */
    private void refresh(boolean refreshString)
    {
        // Initialize blood type string using the blood type
        if (refreshString)
        {
            switch (mBloodType)
            {
                case 1:
                    mBloodTypeString = "O+";
                    break;

                case 2:
                    mBloodTypeString = "A+";
                    break;

                case 3:
                    mBloodTypeString = "B+";
                    break;

                case 4:
                    mBloodTypeString = "AB+";
                    break;

                case 5:
                    mBloodTypeString = "O-";
                    break;

                case 6:
                    mBloodTypeString = "A-";
                    break;

                case 7:
                    mBloodTypeString = "B-";
                    break;

                case 8:
                    mBloodTypeString = "AB-";
                    break;

                case 0:
                    mBloodTypeString = "All blood types";
                    break;
            }
        }
        else
        {
            // equals is exact and case-sensitive, so "o+" or " O+" matches nothing.
            if (mBloodTypeString.equals("O+"))
            {
                mBloodType = 1;
            }
            else if (mBloodTypeString.equals("A+"))
            {
                mBloodType = 2;
            }
            else if (mBloodTypeString.equals("B+"))
            {
                mBloodType = 3;
            }
            else if (mBloodTypeString.equals("AB+"))
            {
                mBloodType = 4;
            }
            else if (mBloodTypeString.equals("O-"))
            {
                mBloodType = 5;
            }
            else if (mBloodTypeString.equals("A-"))
            {
                mBloodType = 6;
            }
            else if (mBloodTypeString.equals("B-"))
            {
                mBloodType = 7;
            }
            else if (mBloodTypeString.equals("AB-"))
            {
                mBloodType = 8;
            }
            else if (mBloodTypeString.equals("All blood types"))
            {
                mBloodType = 0;
            }
        }
    }

    /**
     * Builds fresh objects for codes 1 to 8, eight items, or, when includeAll is true, 0 to 8,
     * nine items with the all-types entry first.
     */
    public static List<BloodType> getAllBloodTypes(boolean includeAll)
    {
        List<BloodType> bloodTypes = new ArrayList<BloodType>();

        int start = 1;
        if (includeAll)
        {
            start = 0;
        }

        for (int i = start; i < 9; i++)
        {
            BloodType bloodType = new BloodType(i);
            bloodTypes.add(bloodType);
        }

        return bloodTypes;
    }

    @Override
    public String toString()
    {
        // Returns the label, which is null after construction with an unknown code.
        return mBloodTypeString;
    }
}
