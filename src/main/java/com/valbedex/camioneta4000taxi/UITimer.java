package com.valbedex.camioneta4000taxi;

import android.os.Handler;

/**
 * Ejecuta un Runnable en el Handler dado cada intervalo de milisegundos hasta que se llama stop().
 * La primera ejecucion llega despues de un intervalo. stop() se puede llamar desde el mismo
 * Runnable y mas de una vez.
 */
public class UITimer {
	private final Handler handler;
	private final Runnable tarea;
	private final int intervalo;
	private boolean activo = false;

	// Ejecuta la tarea y, si nadie detuvo el timer mientras corria, programa la siguiente vuelta
	private final Runnable vuelta = new Runnable() {
		@Override
		public void run() {
			if (!activo) return;
			tarea.run();
			// Si la tarea llamo stop() y luego start(), ya quedo programada una vuelta: se reemplaza
			if (activo) {
				handler.removeCallbacks(vuelta);
				handler.postDelayed(vuelta, intervalo);
			}
		}
	};

	public UITimer(Handler handler, Runnable tarea, int milisegundos) {
		this.handler = handler;
		this.tarea = tarea;
		this.intervalo = milisegundos;
	}

	public void start() {
		// Si ya corria se reinicia la cuenta, asi nunca hay dos vueltas programadas
		handler.removeCallbacks(vuelta);
		activo = true;
		handler.postDelayed(vuelta, intervalo);
	}

	public void stop() {
		activo = false;
		handler.removeCallbacks(vuelta);
	}
}
