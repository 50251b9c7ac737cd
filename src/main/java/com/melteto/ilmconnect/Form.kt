/*
 * Enumerates fifteen fixed values; reordering the constants changes each one's ordinal and any
 * ordering built on it.
 */
package com.melteto.ilmconnect

enum class Form {
    Home,
    Seminars,
    Profile,
    Listen,
    Login,
    Meetings,
    Phone,
    Attendance,
    TodayAttendance,
    Checklist,
    Progress,
    CreateSeminar,
    SeminarDetail,
    Amal,
    AmalReport,
}
