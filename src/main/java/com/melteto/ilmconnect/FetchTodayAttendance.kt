package com.melteto.ilmconnect

/**
 * Returns today's attendance exactly as the controller's API reports it.
 */
suspend fun fetchTodayAttendance(model: AppModel): TodayAttendance {
    return model.controller.api.todayAttendance()
}
